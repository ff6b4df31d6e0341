/*
 * Routes the result of a JSON POST: a 2xx body goes as text to onSuccess, and anything else goes
 * to onError, each posted to GroovitApiClient.mainHandler. Failures are also recorded in
 * DiagnosticLogger with only the exception class name or the status code.
 */
package com.zalrolin.healthcall.healthcall.services

import com.zalrolin.healthcall.healthcall.utils.DiagnosticLogger
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class PostJsonCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (String) -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        DiagnosticLogger.error("GroovitApiClient", "Échec réseau POST", e.javaClass.simpleName)
        GroovitApiClient.mainHandler.post { onError("Network error: ${e.message}") }
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (it.isSuccessful) {
                val body = it.body?.string().orEmpty()
                GroovitApiClient.mainHandler.post { onSuccess(body) }
            } else {
                DiagnosticLogger.error("GroovitApiClient", "Échec HTTP POST", "HTTP ${it.code}")
                // string() yields an empty string for an empty body, so an empty body takes the
                // fallback as a null one does.
                val errBody = it.body?.string()?.ifEmpty { null } ?: "Error code ${it.code} : ${it.message}"
                // A non-empty error body, even one of only whitespace, reaches onError as is with
                // no status code added; only the fallback carries the code and reason.
                GroovitApiClient.mainHandler.post { onError(errBody) }
            }
        }
    }
}
