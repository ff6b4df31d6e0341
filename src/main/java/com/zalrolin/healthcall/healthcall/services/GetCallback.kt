/*
 * Reports the outcome of a GET to url. A 2xx body goes to onSuccess as text, while network
 * failures and other statuses go to onError with a message naming the URL, after being logged to
 * Logcat and DiagnosticLogger. Both callbacks are posted to GroovitApiClient.mainHandler.
 */
package com.zalrolin.healthcall.healthcall.services

import android.util.Log
import com.zalrolin.healthcall.healthcall.utils.DiagnosticLogger
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class GetCallback (
    private val url: String,
    private val onError: (String) -> Unit,
    private val onSuccess: (String) -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val msg = "GET $url — erreur réseau : ${e.message}"
        Log.e("GroovitApiClient", msg, e)
        DiagnosticLogger.error("GroovitApiClient", "Échec réseau GET", e.javaClass.simpleName)
        GroovitApiClient.mainHandler.post { onError(msg) }
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (it.isSuccessful) {
                // A 2xx reply with no body yields an empty string rather than an error.
                val body = it.body?.string().orEmpty()
                GroovitApiClient.mainHandler.post { onSuccess(body) }
            } else {
                val responseBody = it.body?.string().orEmpty().ifBlank { "<corps vide>" }
                val msg = "GET $url — HTTP ${it.code} ${it.message} — réponse : $responseBody"
                Log.e("GroovitApiClient", msg)
                // DiagnosticLogger gets only the status code, not the URL or body that the Logcat
                // line and the onError message carry.
                DiagnosticLogger.error("GroovitApiClient", "Échec HTTP GET", "HTTP ${it.code}")
                GroovitApiClient.mainHandler.post { onError(msg) }
            }
        }
    }
}
