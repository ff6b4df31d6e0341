/*
 * Plays a short acknowledgement tone when called, ignoring any call that comes within 800 ms of
 * the last accepted one. beepOnce is synchronized so the cooldown check and the timestamp update
 * happen together. The tone is created, started and later freed on the main looper. releaseTone is
 * used both for the immediate cleanup before a new tone and for the delayed cleanup after it.
 */
package com.zalrolin.healthcall.healthcall.utils

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

object NfcBadgeBeepPlayer {
    private const val TAG = "HealthcallNfcBeep"
    private const val DURATION_MS = 150
    // Anti-spam: one short success only per badge event burst.
    private const val COOLDOWN_MS = 800L

    private var lastBeepAtMs: Long = 0L
    private var toneGenerator: ToneGenerator? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    @Synchronized
    fun beepOnce() {
        val now = SystemClock.elapsedRealtime()
        // Example: if a beep was accepted at 1000 ms, a call at 1500 ms gives 500 < 800 and is
        // skipped, while one at 1800 ms plays. The timestamp is stored before posting, so a tone
        // that then fails still starts the cooldown.
        if (now - lastBeepAtMs < COOLDOWN_MS) {
            Log.d(TAG, "NFC success beep skipped (cooldown active)")
            return
        }
        lastBeepAtMs = now

        mainHandler.post {
            try {
                // Cancelling the pending release and running it now frees the previous beep's
                // generator before a new one is built, so at most one generator is held.
                mainHandler.removeCallbacks(releaseTone)
                releaseTone.run()

                val generator = ToneGenerator(
                    AudioManager.STREAM_NOTIFICATION,
                    ToneGenerator.MAX_VOLUME * 85 / 100
                )
                generator.startTone(ToneGenerator.TONE_PROP_ACK, DURATION_MS)
                toneGenerator = generator

                // The release runs 50 ms after the 150 ms tone ends, 200 ms after it starts.
                mainHandler.postDelayed(releaseTone, DURATION_MS + 50L)
            } catch (error: Throwable) {
                Log.e(TAG, "Unable to play NFC success beep", error)
            }
        }
    }

    private val releaseTone = Runnable {
        toneGenerator?.release()
        toneGenerator = null
    }
}
