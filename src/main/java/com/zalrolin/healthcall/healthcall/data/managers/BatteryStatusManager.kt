/*
 * Tracks the device's battery level and charging state from battery-changed broadcasts. It pushes
 * every update to registered listeners and calls the backend only when the charging state flips.
 * init must run first: it reads the current sticky broadcast at once, then registers a receiver on
 * the application context for later changes. It can also ask the user to exempt the app from
 * battery optimizations.
 */
package com.zalrolin.healthcall.healthcall.data.managers

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.PowerManager
import com.zalrolin.healthcall.healthcall.services.GroovitRepository

object BatteryStatusManager {
    interface BatteryStatusListener {
        fun onBatteryStatusChanged(batteryPercent: Int, isCharging: Boolean)
    }

    private val listeners = mutableListOf<BatteryStatusListener>()
    /**
     * Stays -1 until a reading arrives, and returns to -1 whenever the broadcast lacks a positive
     * scale.
     */
    var batteryPercent = -1
        private set
    var isCharging = false
        private set

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateBatteryStatus(intent)
        }
    }

    fun init(context: Context) {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Lecture immédiate
        context.registerReceiver(null, filter)?.let { updateBatteryStatus(it) }
        // Enregistrement dynamique pour suivre les changements
        context.applicationContext.registerReceiver(batteryReceiver, filter)
    }

    fun registerListener(listener: BatteryStatusListener) {
        // Duplicates are ignored, so each listener gets one callback per update.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unregisterListener(listener: BatteryStatusListener) {
        listeners.remove(listener)
    }

    private fun updateBatteryStatus(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // For example, level 45 with scale 50 gives 4500 / 50 = 90; integer division truncates.
        batteryPercent = if (scale > 0) ((level * 100) / scale) else -1
        // Captured before being overwritten. Because isCharging starts false, a first reading
        // while charging counts as a change and triggers a post.
        val wasCharging = isCharging
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery counts as charging.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        notifyListeners()
        // Envoi au backend, seulement si l'état de charge a changé
        if (isCharging != wasCharging) GroovitRepository.postBatteryStatus()
    }

    private fun notifyListeners() {
        for (l in listeners) l.onBatteryStatusChanged(batteryPercent, isCharging)
    }

    fun requestIgnoreBatteryOptimizations(activity: Activity) {
        val packageName = activity.packageName
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The settings request is launched only when the app is not already exempt.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            activity.startActivity(intent)
        }
    }
}
