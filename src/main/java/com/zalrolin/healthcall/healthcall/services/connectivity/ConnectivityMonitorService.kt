/*
 * Reacts to internet status for a background service. collectInternetStatus reads
 * repository.status and, on the first Offline, posts an offline notification and a beep under a
 * short partial wake lock. It then starts a coroutine that repeats that alert every
 * REPEAT_ALERT_MS, and Online stops the repeater and removes the notification. As written,
 * onCreate and onStartCommand both stop the service at once. offlineRepeaterJob is the shared
 * handle that the start and stop helpers keep to a single repeater, and cancelling serviceScope in
 * onDestroy ends every coroutine launched from it.
 */
package com.zalrolin.healthcall.healthcall.services.connectivity

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zalrolin.healthcall.healthcall.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Service that reacts to internet connectivity changes reported by [InternetStatusRepository].
 *
 * On tablets the service is disabled: it stops itself as soon as it is created or started.
 *
 * Status handling:
 *   - On OFFLINE: show a notification, play a brief alert sound ([NoInternetBeepPlayer]),
 *     and start a repeating timer to re-alert every 3 minutes while still offline.
 *   - On ONLINE: cancel the offline notification and stop the repeating timer.
 *
 * Notes:
 * - The repeating alert uses a coroutine loop with a small wake lock held briefly for each alert.
 * - Cancels its internal coroutine scope on destroy.
 */
class ConnectivityMonitorService : Service() {
    /**
     * Used both as the log tag and as the prefix of the wake lock tag.
     */
    internal val TAG = "HealthCallDEV"

    companion object {
        private const val FOREGROUND_ID = 1001
        private const val OFFLINE_ALERT_ID = 1002

        private const val OFFLINE_DEBOUNCE_MS = 20_000L
        
        /**
         * How long to wait before repeating alert when still offline.
         */
        private const val REPEAT_ALERT_MS = 180_000L

        /** Beep cooldown to avoid rapid repeats if status flips around. */
        private const val BEEP_COOLDOWN_MS = 60_000L

        /** Wake lock timeout to ensure we don't hold it indefinitely. */
        private const val WAKELOCK_TIMEOUT_MS = 5_000L
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the other children. Main.immediate
     * runs launched code at once when already on the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    
  /**
   * onDestroy checks ::repository.isInitialized, so it can run when this was never assigned;
   * reading it unassigned would throw UninitializedPropertyAccessException.
   */
  internal lateinit var repository: InternetStatusRepository

    /**
     * Null, or a finished or cancelled job, means no repeater is running.
     */
    private var offlineRepeaterJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Service disabled for tablet
        Log.d(TAG, "ConnectivityMonitorService disabled for tablet")
        // stopSelf() with no id stops the service whatever start requests are pending.
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop immediately
        stopSelf(startId)
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents arrive.
        return START_NOT_STICKY
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Log.d(TAG, "ConnectivityMonitorService: onDestroy")
      // The notification and repeater are cleared before the scope is cancelled, although
      // cancelling the scope would also end the repeater job.
      cancelOfflineNotification()
      stopOfflineRepeater()
      if (::repository.isInitialized) repository.stop()
        serviceScope.cancel()
        super.onDestroy()
    }

    private suspend fun collectInternetStatus() {
        // lastStatus is local to this collection, so the first emission is compared with null. A
        // first Offline therefore counts as a change and alerts at once.
        var lastStatus: InternetStatus? = null
      repository.status.collect { status ->
            val previous = lastStatus
            lastStatus = status

            when (status) {
                InternetStatus.Offline -> {
                    // With emissions Online, Offline, Offline, only the second alerts immediately;
                    // the third just logs, and the repeater covers later alerts.
                    if (previous != InternetStatus.Offline) {
                        Log.d(TAG, "ConnectivityMonitorService: status changed to OFFLINE")
                        // Show immediate notification when going offline
                        withShortWakeLock {
                            showOfflineNotification()
                            NoInternetBeepPlayer.beepOnce(
                                applicationContext,
                                cooldownMs = BEEP_COOLDOWN_MS
                            )
                        }
                    } else {
                        Log.d(TAG, "ConnectivityMonitorService: still OFFLINE")
                    }
                    // Runs on every Offline emission and returns early while a repeater is active,
                    // so repeats do not start a second loop.
                    ensureOfflineRepeaterStarted()
                }

                InternetStatus.Online -> {
                    if (previous != InternetStatus.Online) {
                        Log.d(TAG, "ConnectivityMonitorService: status changed to ONLINE")
                    }
                    // Runs on every Online emission; both calls have no effect when nothing is
                    // active.
                    stopOfflineRepeater()
                    cancelOfflineNotification()
                }
            }
        }
    }

    internal fun showOfflineNotification() {
        // Only the notification is skipped; the beep in the same wake lock block still plays.
        if (!canPostNotifications()) {
            Log.w(TAG, "Skipping offline notification: notifications permission not granted")
            return
        }

        val notification = NotificationCompat.Builder(this, "healthcall_connectivity_alerts")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(getString(R.string.notification_internet_lost_title))
            .setContentText(getString(R.string.notification_internet_lost_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOngoing(false)
            .build()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id makes each repeat replace the earlier alert instead of stacking a new one.
        notificationManager.notify(OFFLINE_ALERT_ID, notification)
    }

    private fun canPostNotifications(): Boolean {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so posting is treated as
        // allowed.
        return if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    internal fun cancelOfflineNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(OFFLINE_ALERT_ID)
    }

    private fun buildOngoingNotification(): Notification {
        return NotificationCompat.Builder(this, "healthcall_connectivity_service")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.notification_monitoring_service_title))
            .setContentText(getString(R.string.notification_monitoring_service_text))
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    internal fun ensureOfflineRepeaterStarted() {
        // A cancelled job reports isActive false, so the repeater can start again after
        // stopOfflineRepeater.
        if (offlineRepeaterJob?.isActive == true) return

        Log.d(TAG, "Starting offline notification repeater")
        // The first wait comes before any alert because the Offline change has already alerted.
        // Offline at t=0 gives beeps at 0 s, 180 s, 360 s, and so on.
        offlineRepeaterJob = serviceScope.launch(Dispatchers.Default) {
            delay(REPEAT_ALERT_MS)
            
            while (isActive) {
                // The notification, wake lock and beep run on the main thread; the loop itself
                // runs on Default.
                withContext(Dispatchers.Main) {
                    Log.d(TAG, "Repeating offline notification")
                    withShortWakeLock {
                        showOfflineNotification()
                        NoInternetBeepPlayer.beepOnce(
                            applicationContext,
                            cooldownMs = BEEP_COOLDOWN_MS
                        )
                    }
                }
                
                // delay is a cancellation point, so cancelling the job ends the loop here or at
                // the isActive check.
                delay(REPEAT_ALERT_MS)
            }
        }
    }

    internal fun stopOfflineRepeater() {
        offlineRepeaterJob?.cancel()
        // Clearing the reference lets the next ensureOfflineRepeaterStarted launch a new job.
        offlineRepeaterJob = null
    }
    
    /**
     * The timeout caps how long the lock is held, even if release is never reached.
     */
    private inline fun withShortWakeLock(timeoutMs: Long = WAKELOCK_TIMEOUT_MS, block: () -> Unit) {
        try {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            val wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "$TAG:OfflineAlert"
            )
            
            try {
                wakeLock.acquire(timeoutMs)
                block()
            } finally {
                try {
                    // Releasing a wake lock that is no longer held, for example after its timeout,
                    // throws a RuntimeException, which is swallowed here.
                    wakeLock.release()
                } catch (_: Throwable) {
                }
            }
        } catch (e: Throwable) {
            // If getting or acquiring the lock fails, the action still runs without a wake lock.
            Log.e(TAG, "Failed to acquire wakelock: ${e.message}")
            // Still do the action even if wakelock fails
            block()
        }
    }
}
