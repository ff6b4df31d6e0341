/*
 * Delivers the text body of a request to url to onSuccess on a 2xx status, and otherwise an error
 * text with the code and reason to onError, both posted to GroovitApiClient.mainHandler. The
 * status is logged to Logcat, but network failures are not logged.
 */
package com.zalrolin.healthcall.healthcall.services

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class GetSmartphonesUuidCallback(
    private val onError: (String) -> Unit,
    private val url: String,
    private val onSuccess: (String) -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GroovitApiClient.mainHandler.post { onError("Network error: ${e.message}") }
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (response.isSuccessful) {
                Log.i("GroovitApiClient", "Company login response: HTTP ${response.code} from $url")
                val body = response.body?.string().orEmpty()
                GroovitApiClient.mainHandler.post { onSuccess(body) }
            } else {
                Log.w("GroovitApiClient", "Company login response: HTTP ${response.code} from $url")
                // The response body is not read on this path, so any error details the server
                // sends are not passed on.
                GroovitApiClient.mainHandler.post { onError("Error ${response.code}: ${response.message}") }
            }
        }
    }
}
