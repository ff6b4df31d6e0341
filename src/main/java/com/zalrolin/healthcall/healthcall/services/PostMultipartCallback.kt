/*
 * Routes the result of a multipart POST: a 2xx body goes as text to onSuccess, and anything else
 * goes to onError as "Error <code>: <reason>", each posted to GroovitApiClient.mainHandler.
 * Failures are also recorded in DiagnosticLogger by exception class name or status code.
 */
package com.zalrolin.healthcall.healthcall.services

import com.zalrolin.healthcall.healthcall.utils.DiagnosticLogger
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class PostMultipartCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (String) -> Unit,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        DiagnosticLogger.error("GroovitApiClient", "Échec réseau multipart", e.javaClass.simpleName)
        GroovitApiClient.mainHandler.post { onError("Network error: ${e.message}") }
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (it.isSuccessful) {
                val body = it.body?.string().orEmpty()
                GroovitApiClient.mainHandler.post { onSuccess(body) }
            } else {
                DiagnosticLogger.error("GroovitApiClient", "Échec HTTP multipart", "HTTP ${it.code}")
                // The error body is never read here, so only the status code and reason reach the
                // caller, and use still closes the unread body.
                GroovitApiClient.mainHandler.post { onError("Error ${it.code}: ${it.message}") }
            }
        }
    }
}
