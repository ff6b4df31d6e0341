/*
 * Answers NFC readers as a host-emulated card. Each command APDU must match the protocol's SELECT
 * for the Healthcall AID. On a match, the service returns the connected user's badge text in
 * UTF-8, followed by the success status word. Any other command, or the lack of a usable user,
 * gets the file-not-found status instead.
 */
package com.zalrolin.healthcall.healthcall.services.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.util.Log
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.utils.DiagnosticLogger
import java.nio.charset.StandardCharsets

/**
 * Émule le badge Healthcall via HCE.
 */
class HealthcallBadgeHceService : HostApduService() {

    override fun onCreate() {
        super.onCreate()
        // Runs before any processCommandApdu call, so preferences are ready when the first reader
        // connects.
        SharedPreferenceHelper.init(applicationContext)
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        if (!HealthcallNfcBadgeProtocol.isSelectAidCommand(commandApdu)) {
            return HealthcallNfcBadgeProtocol.STATUS_FILE_NOT_FOUND
        }

        val payload = HealthcallNfcBadgePayload.fromConnectedUser()
        if (payload == null) {
            DiagnosticLogger.warning(
                TAG,
                "Badge NFC indisponible",
                "Aucun utilisateur connecté"
            )
            return HealthcallNfcBadgeProtocol.STATUS_FILE_NOT_FOUND
        }

        Log.i(TAG, "Healthcall badge selected by an NFC reader")
        // Example: code 1234 with no usable device id gives the bytes of HC_V1|1234 followed by
        // 0x90 0x00.
        return payload.toByteArray(StandardCharsets.UTF_8) + HealthcallNfcBadgeProtocol.STATUS_SUCCESS
    }

    override fun onDeactivated(reason: Int) {
        Log.d(TAG, "Healthcall badge deactivated: reason=$reason")
    }

    private companion object {
        const val TAG = "HealthcallHce"
    }
}
