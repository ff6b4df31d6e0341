/*
 * Handles incoming Firebase Cloud Messaging messages. A non-empty sound_url in the data payload is
 * passed to SoundPlaybackService. Separately, a notification payload is shown as a status-bar
 * notification that opens MainActivity when tapped, and both can happen for the same message. New
 * tokens are only logged, never stored or sent.
 */
package com.zalrolin.healthcall.healthcall.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalrolin.healthcall.healthcall.MainActivity
import com.zalrolin.healthcall.healthcall.R

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "Message from: ${remoteMessage.from}")

        // On regarde si le message contient des données optionnelles
        Log.d(TAG, "Data payload: ${remoteMessage.data}")

        // The data map is empty when the message carries no data, which leaves soundUrl null.
        val soundUrl = remoteMessage.data["sound_url"]

        // Si un "sound_url" est bien présent, on lance la lecture via Service
        if (!soundUrl.isNullOrEmpty()) {
            Log.d(TAG, "Play remote sound: $soundUrl")
            playRemoteSound(soundUrl)
        }

        // Cas où on envoie une notification qui s'affiche dans la barre de statut
        remoteMessage.notification?.let {
            Log.d(TAG, "Notification body: ${it.body}")
            sendNotification(it.body ?: "Notification")
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "New token received")
    }

    private fun playRemoteSound(url: String) {
        Log.d(TAG, "Démarrage du SoundPlaybackService avec l'URL: $url")

        // Lance le service de lecture
        SoundPlaybackService.startService(applicationContext, url)
    }

    private fun sendNotification(messageBody: String) {
        // CLEAR_TOP brings an existing MainActivity forward and removes the activities above it,
        // instead of stacking a new one.
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; FLAG_IMMUTABLE is required from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val channelId = "default_channel"

        // From Android 8 the channel's settings, not setSound, decide the sound that is played.
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.pill)
            .setContentTitle("Notification")
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Création du channel pour Android 8+
        val channel = NotificationChannel(
            channelId,
            "Notifications",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel that already exists keeps its earlier settings, so repeating the call
        // for each notification changes nothing.
        notificationManager.createNotificationChannel(channel)

        // The fixed id 0 means each new notification replaces the previous one instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
