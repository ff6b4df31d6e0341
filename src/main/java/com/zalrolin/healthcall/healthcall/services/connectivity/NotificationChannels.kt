package com.zalrolin.healthcall.healthcall.services.connectivity

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * Registers two notification channels. One is a silent, minimal-importance channel for the
 * monitoring service's own notification. The other is a high-importance alert channel that keeps
 * the default sound, vibrates, and is fully visible on the lock screen.
 */
object NotificationChannels {
    const val CHANNEL_SERVICE = "healthcall_connectivity_service"
    const val CHANNEL_ALERTS = "healthcall_connectivity_alerts"

    fun ensureCreated(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The service channel has no sound, no vibration and no badge, so the ongoing notification
        // stays unobtrusive.
        val service = NotificationChannel(
            CHANNEL_SERVICE,
            "Healthcall Service",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Background service required for connectivity monitoring"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }

        // IMPORTANT: canal d’alerte = UNE notification qui fait le bip système
        val alerts = NotificationChannel(
            CHANNEL_ALERTS,
            "Healthcall Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Connectivity alerts (internet lost)"
            enableVibration(true)
            setShowBadge(false)
            // IMPORTANT: garder le son par défaut => bip + notif
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // Creating a channel whose id already exists does not reset the settings the user has
        // changed, so repeated calls keep the user's choices.
        nm.createNotificationChannel(service)
        nm.createNotificationChannel(alerts)
    }
}
