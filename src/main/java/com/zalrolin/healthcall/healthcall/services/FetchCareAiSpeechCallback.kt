/*
 * Turns an OkHttp reply to a speech request into audio bytes or an error text and hands either to
 * the caller by posting to GroovitApiClient.mainHandler, not on OkHttp's callback thread. A
 * network failure, a missing or empty body and a non-2xx status each end in one onError call.
 */
package com.zalrolin.healthcall.healthcall.services

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class FetchCareAiSpeechCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (ByteArray) -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("GroovitApiClient", "Erreur réseau TTS", e)
        GroovitApiClient.mainHandler.post { onError("Erreur TTS: ${e.message}") }
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { response ->
            if (response.isSuccessful) {
                // The whole body is read into memory inside use, before the response is closed, so
                // the posted lambda holds only the byte array.
                val bytes = response.body?.bytes()
                if (bytes != null && bytes.isNotEmpty()) {
                    GroovitApiClient.mainHandler.post { onSuccess(bytes) }
                } else {
                    Log.e("GroovitApiClient", "Flux audio vide")
                    GroovitApiClient.mainHandler.post { onError("Erreur TTS: audio vide") }
                }
            } else {
                val errorMsg = response.body?.string()?.takeIf { it.isNotBlank() } ?: response.message
                Log.e("GroovitApiClient", "Réponse TTS invalide: $errorMsg")
                GroovitApiClient.mainHandler.post { onError("Erreur TTS: $errorMsg") }
            }
        }
    }
}
