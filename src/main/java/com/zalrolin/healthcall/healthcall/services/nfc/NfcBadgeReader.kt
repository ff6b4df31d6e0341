/*
 * Reads a badge identifier from a phone held against the tablet. It puts the NFC adapter in reader
 * mode for NFC-A tags, sends a select command over IsoDep and passes the returned identifier to
 * the caller. start enables reader mode, readBadge runs for each detected tag, and report and
 * reportSuccess hand results to the UI thread. After a success, reader mode is switched off for a
 * cooldown. A posted Runnable then turns it back on, but only if stop has not been called in the
 * meantime.
 */
package com.zalrolin.healthcall.healthcall.services.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.zalrolin.healthcall.healthcall.utils.NfcBadgeBeepPlayer

/**
 * A cooldownMillis of zero or less turns off the pause after a successful read.
 */
class NfcBadgeReader(
    private val activity: Activity,
    private val onStatusChanged: (String) -> Unit,
    private val onHealthcallBadgeDetected: (String) -> Unit = {},
    private val cooldownMillis: Long = NFC_SUCCESS_COOLDOWN_MILLIS
) {

    // Null when the device has no NFC hardware; start then reports this and returns false.
    private val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
    private val mainHandler = Handler(Looper.getMainLooper())
    // Records whether the caller still wants reading, so the cooldown resume does not restart a
    // reader that was stopped.
    private var shouldBeActive = false
    private var isInCooldown = false
    // Runs on the main looper once the cooldown ends and re-enables reader mode through start only
    // when still wanted.
    private val resumeAfterCooldown = Runnable {
        isInCooldown = false
        if (shouldBeActive) {
            start()
        }
    }

    fun start(): Boolean {
        shouldBeActive = true
        // During a cooldown, start only records intent and returns true; the pending Runnable
        // enables reader mode later.
        if (isInCooldown) return true

        val adapter = nfcAdapter
        if (adapter == null) {
            report("NFC indisponible sur cette tablette")
            return false
        }

        if (!adapter.isEnabled) {
            report("Activez le NFC sur cette tablette")
            return false
        }

        adapter.enableReaderMode(
            activity,
            { tag -> readBadge(tag) },
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null
        )
        report("Lecteur NFC actif : approchez le téléphone")
        return true
    }

    fun stop() {
        shouldBeActive = false
        isInCooldown = false
        mainHandler.removeCallbacks(resumeAfterCooldown)
        nfcAdapter?.disableReaderMode(activity)
    }

    // Called from the reader-mode callback rather than the main thread, so every status change
    // goes through report or reportSuccess.
    private fun readBadge(tag: Tag) {
        val isoDep = IsoDep.get(tag)
        if (isoDep == null) {
            report("Téléphone détecté, mais il ne répond pas comme badge Healthcall")
            return
        }

        try {
            isoDep.connect()
            isoDep.timeout = 3_000

            val response = isoDep.transceive(HealthcallNfcBadgeProtocol.createSelectAidCommand())
            if (HealthcallNfcBadgeProtocol.isSuccess(response)) {
                val badgeIdentifier = HealthcallNfcBadgeProtocol.payload(response)
                Log.i(TAG, "Healthcall badge response: $badgeIdentifier")
                reportSuccess(badgeIdentifier, "Badge Healthcall détecté : $badgeIdentifier")
            } else {
                report("Le téléphone ne reconnaît pas le badge Healthcall")
            }
        } catch (_: TagLostException) {
            Log.d(TAG, "NFC tag lost before badge payload was received")
            report("Lecture NFC interrompue")
        } catch (exception: Exception) {
            Log.e(TAG, "Unable to read Healthcall NFC badge", exception)
            report("Échec de lecture NFC : ${exception.message ?: "erreur inconnue"}")
        } finally {
            // Errors from close are ignored so they cannot replace the outcome already reported.
            runCatching { isoDep.close() }
        }
    }

    private fun report(message: String) {
        activity.runOnUiThread {
            onStatusChanged(message)
        }
    }

    private fun reportSuccess(badgeIdentifier: String, message: String) {
        activity.runOnUiThread {
            NfcBadgeBeepPlayer.beepOnce()
            onHealthcallBadgeDetected(badgeIdentifier)
            onStatusChanged(message)
            // Runs on the UI thread, the same thread as the resume Runnable, so both touch
            // isInCooldown from one thread.
            startCooldown()
        }
    }

    private fun startCooldown() {
        if (cooldownMillis <= 0L) return

        isInCooldown = true
        nfcAdapter?.disableReaderMode(activity)
        // Removing any pending resume first keeps a single scheduled restart if two successes
        // arrive close together.
        mainHandler.removeCallbacks(resumeAfterCooldown)
        mainHandler.postDelayed(resumeAfterCooldown, cooldownMillis)
    }

    private companion object {
        const val TAG = "HealthcallNfcReader"
        const val NFC_SUCCESS_COOLDOWN_MILLIS = 2_000L
    }
}
