/*
 * A foreground service that streams a sound from the URL in its start intent. While it plays, it
 * shows a high-priority notification with a full-screen intent to MainActivity. onStartCommand
 * checks the URL, takes a 60-second partial wake lock, enters the foreground and prepares a
 * MediaPlayer asynchronously. Completion or a player error stops the service, and onDestroy
 * releases the player and any wake lock still held.
 */
package com.zalrolin.healthcall.healthcall.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zalrolin.healthcall.healthcall.MainActivity
import com.zalrolin.healthcall.healthcall.R

class SoundPlaybackService : Service() {

    companion object {
        private const val TAG = "SoundPlaybackService"
        const val NOTIFICATION_CHANNEL_ID = "sound_playback_channel"
        const val NOTIFICATION_CHANNEL_NAME = "Sound Playback"
        const val NOTIFICATION_ID = 1
        const val EXTRA_SOUND_URL = "extra_sound_url"

        /**
         * A service started with startForegroundService must call startForeground soon.
         * onStartCommand does this before preparing the player, except when the URL is missing and
         * it stops at once.
         */
        fun startService(context: Context, soundUrl: String) {
            val intent = Intent(context, SoundPlaybackService::class.java).apply {
                putExtra(EXTRA_SOUND_URL, soundUrl)
            }
            context.startForegroundService(intent)
        }
    }

    private var mediaPlayer: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()

        // This runs on each creation of the service. Creating a channel with an existing id is
        // allowed by the platform.
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val soundUrl = intent?.getStringExtra(EXTRA_SOUND_URL)
        // With a null or empty URL, the service stops without entering the foreground or playing.
        // START_NOT_STICKY means the system will not restart it.
        if (soundUrl.isNullOrEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Acquire wake lock to ensure playback continues even if screen locks
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "${packageName}:SoundPlaybackWakelock"
        )
        // The timed acquire releases itself after 60 s. Longer sounds rely on the player's own
        // wake mode, set below.
        wakeLock?.acquire(60_000) // Acquire for max 60 seconds

        // Build notification with fullscreen intent to appear on lock screen
        val fullscreenIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and FLAG_IMMUTABLE
        // stops senders from changing its intent.
        val fullscreenPendingIntent = PendingIntent.getActivity(
            this,
            0,
            fullscreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Lecture du son")
            .setContentText("Lecture en cours...")
            .setSmallIcon(R.drawable.pill)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setFullScreenIntent(fullscreenPendingIntent, true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // Setup and start media player; a sound still playing from an earlier start is released
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer().apply {
            setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            // The URL string is the data source. prepareAsync keeps loading off the main thread,
            // and playback starts only in the prepared listener.
            setDataSource(soundUrl)
            setOnPreparedListener {
                Log.d(TAG, "MediaPlayer prepared, starting playback")
                it.start()
            }
            setOnErrorListener { _, what, extra ->
                Log.e(TAG, "MediaPlayer error: what=$what, extra=$extra")
                stopSelf()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            setOnCompletionListener {
                Log.d(TAG, "MediaPlayer completed playback")
                stopSelf()
            }
            prepareAsync()
        }

        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Runs after stopSelf from the listeners, or when the system destroys the service. The
        // wake lock is released only if its timeout has not already freed it.
        mediaPlayer?.release()
        mediaPlayer = null

        wakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }

        super.onDestroy()
    }
}
