/*
 * Runs as a foreground service that watches a debounced internet-status stream and alerts the user
 * while the device is offline. onCreate posts a silent ongoing notification, starts the repository
 * in the service's own scope and collects its status. The first Offline after any other state
 * posts a high-priority alert and beeps, and a repeater coroutine re-alerts every few minutes
 * until Online arrives. Online stops the repeater and clears the alert. Alerts run under a brief
 * partial wake lock, and onDestroy tears everything down before cancelling the shared scope.
 */
package com.zalrolin.healthcall.healthcall.utils.connectivity

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.services.connectivity.InternetStatus
import com.zalrolin.healthcall.healthcall.services.connectivity.InternetStatusRepository
import com.zalrolin.healthcall.healthcall.services.connectivity.NoInternetBeepPlayer
import com.zalrolin.healthcall.healthcall.services.connectivity.NotificationChannels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectivityMonitorService : Service() {

    companion object {
        private const val FOREGROUND_ID = 1001
        private const val OFFLINE_ALERT_ID = 1002
        /**
         * Given to the repository as its offline debounce window: 20 seconds.
         */
        private const val OFFLINE_DEBOUNCE_MS = 20_000L

        // Repeat interval while offline
        private const val REPEAT_ALERT_MS = 3 * 60_000L // 3 minutes

        // Beep cooldown
        private const val BEEP_COOLDOWN_MS = 60_000L    // 1 minute minimum between beeps

        /**
         * Passed to acquire, so the lock frees itself after 5 seconds even if release is never
         * reached.
         */
        private const val WAKELOCK_TIMEOUT_MS = 5_000L  // small grab
    }

    private lateinit var repository: InternetStatusRepository
    /**
     * SupervisorJob keeps a failed child, such as the repeater, from cancelling the status
     * collector. The whole scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Non-null only while a repeater has been launched and not yet stopped.
     */
    private var offlineRepeaterJob: Job? = null

    internal val TAG = "HealthCallDEV"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        
        Log.d(TAG, "ConnectivityMonitorService: onCreate")
        // Channels are created first so both notifications below have a channel to post to.
        NotificationChannels.ensureCreated(this)
        startForeground(FOREGROUND_ID, buildOngoingNotification())

        repository = InternetStatusRepository(
            applicationContext,
            serviceScope,
            OFFLINE_DEBOUNCE_MS
        )
        repository.start()

        // Previous status seen by the collector. It starts as null, so a first emission of Offline
        // counts as a change and alerts at once.
        var last: InternetStatus? = null
        serviceScope.launch {
            repository.status.collect { status ->
                val previous = last
                last = status
                when (status) {
                    InternetStatus.Offline -> {
                        if (previous != InternetStatus.Offline) {
                            Log.d(TAG, "ConnectivityMonitorService: status changed to OFFLINE")
                            withShortWakeLock {
                                showOfflineNotification()
                                NoInternetBeepPlayer.beepOnce(applicationContext, BEEP_COOLDOWN_MS)
                            }
                        } else {
                            Log.d(TAG, "ConnectivityMonitorService: still OFFLINE")
                        }
                        // Called on every Offline emission. It returns early while a repeater is
                        // already running, so no duplicate repeaters start.
                        ensureOfflineRepeaterStarted()
                    }
                    InternetStatus.Online -> {
                        if (previous != InternetStatus.Online) {
                            Log.d(TAG, "ConnectivityMonitorService: status changed to ONLINE")
                        }
                        // Runs on every Online emission. Both calls do nothing when no repeater or
                        // alert exists.
                        stopOfflineRepeater()
                        cancelOfflineNotification()
                    }
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "ConnectivityMonitorService: onStartCommand")
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again and restarts monitoring.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "ConnectivityMonitorService: onDestroy")
        // The alert is cleared so it does not outlive the service. The repeater and repository are
        // stopped before the scope is cancelled.
        cancelOfflineNotification()
        stopOfflineRepeater()
        repository.stop()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun showOfflineNotification() {
        // On API 33 and above, posting needs the runtime permission. Without it the alert is
        // skipped, but the caller's beep still plays.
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
            .setOngoing(false) // user can swipe dismissed (but will reappear via repeater)
            .build()

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The same ID is used each time, so repeats replace the existing alert instead of
        // stacking.
        nm.notify(OFFLINE_ALERT_ID, notification)
    }

    private fun canPostNotifications(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PackageManager.PERMISSION_GRANTED ==
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
        } else {
            true
        }
    }

    private fun cancelOfflineNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(OFFLINE_ALERT_ID)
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

    private fun ensureOfflineRepeaterStarted() {
        // A live job means the repeater is already cycling, so nothing new is launched.
        if (offlineRepeaterJob?.isActive == true) return
        Log.d(TAG, "Starting offline notification repeater")
        offlineRepeaterJob = serviceScope.launch(Dispatchers.Default) {
            while (isActive) {
                // The delay comes first because the transition already alerted: the first repeat
                // fires 3 minutes later. Cancellation interrupts this delay and ends the loop.
                delay(REPEAT_ALERT_MS)
                // The notification and beep are posted back on the main thread.
                withContext(Dispatchers.Main) {
                    Log.d(TAG, "Repeating offline notification")
                    withShortWakeLock {
                        showOfflineNotification()
                        NoInternetBeepPlayer.beepOnce(applicationContext, BEEP_COOLDOWN_MS)
                    }
                }
            }
        }
    }

    private fun stopOfflineRepeater() {
        offlineRepeaterJob?.cancel()
        offlineRepeaterJob = null
    }

    /**
     * Creates a fresh partial wake lock on each call, holds it while block runs and releases it in
     * finally. If obtaining or acquiring the lock throws, the error is logged and block runs
     * without a lock.
     */
    private inline fun withShortWakeLock(timeoutMs: Long = WAKELOCK_TIMEOUT_MS, block: () -> Unit) {
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$TAG:OfflineAlert")
            wl.acquire(timeoutMs)
            try {
                block()
            } finally {
                // runCatching guards release in case the timeout has already released the lock.
                runCatching { wl.release() }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to acquire wakelock: ${e.message}")
            block()
        }
    }
}
