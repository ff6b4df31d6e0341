/*
 * Plays an audible "no internet" alert, with a cooldown that applies across all callers because
 * the last play time is kept in this singleton. The clip is a raw resource chosen by the device's
 * primary language, with English as the fallback. If no clip can be loaded, the default
 * notification sound plays instead. Failures are logged and never thrown.
 */
package com.zalrolin.healthcall.healthcall.services.connectivity

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.SystemClock
import android.util.Log
import java.util.Locale

object NoInternetBeepPlayer {
    private const val TAG = "HealthCallDEV"
    /**
     * This value is null until the first beep, so the first request always plays.
     */
    private var lastBeepAtMs: Long? = null

    fun beepOnce(context: Context, cooldownMs: Long) {
        val now = SystemClock.elapsedRealtime()
        // cooldown anti-spam (aucun avant le premier bip, même dans la minute qui suit le démarrage)
        val last = lastBeepAtMs
        // For example, with cooldownMs at 60000, a last beep at 10000 and now at 50000, the gap is
        // 40000, which is below the cooldown, so the request is skipped.
        if (last != null && now - last < cooldownMs) {
            Log.d(TAG, "Beep requested but skipped (cooldown active)")
            return
        }
        // The time is stored before playback, so a failed attempt still starts the cooldown.
        lastBeepAtMs = now

        Log.d(TAG, "Playing 'No Internet' beep alert")
        try {
            // Only the language code is used, so a fr-CA locale looks up no_internet_fr.
            val locale = context.resources.configuration.locales.get(0) ?: Locale.getDefault()
            val lang = locale.language
            val langResName = "no_internet_$lang"
            // On essaie de récupérer la ressource spécifique à la langue
            var resId = context.resources.getIdentifier(langResName, "raw", context.packageName)
            
            // Fallback en anglais si la langue n'est pas supportée
            if (resId == 0) {
                Log.d(TAG, "No raw resource for '$langResName', falling back to no_internet_en")
                resId = context.resources.getIdentifier("no_internet_en", "raw", context.packageName)
            }
            
            // getIdentifier returns 0 when the resource does not exist.
            val mp = if (resId != 0) {
                MediaPlayer.create(context, resId)
            } else {
                null
            }

            if (mp == null) {
                // fallback: bip de notification système
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val r = RingtoneManager.getRingtone(context, uri)
                r.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                r.play()
                return
            }

            // The player releases itself once playback finishes.
            mp.setOnCompletionListener { p ->
                runCatching { p.release() }
            }
            runCatching { mp.start() }
                .onFailure { 
                    Log.e(TAG, "Failed to start MediaPlayer: ${it.message}")
                    // If start fails, the completion listener will never fire, so the player is
                    // released here.
                    runCatching { mp.release() } 
                }
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to play beep: ${t.message}")
        }
    }
}
