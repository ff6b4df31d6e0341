package com.zalrolin.healthcall.healthcall.utils

import android.util.Log
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

object DeviceInfoSender {

    private const val TAG = "DeviceInfoSender"

    private val client = OkHttpClient.Builder()
        .addInterceptor(DiagnosticHttpInterceptor("DeviceInfoSender"))
        .build()

    /**
     * The returned map always has "statusCode". Success adds "type", "number" and "redirect"; any
     * failure adds "error" instead.
     */
    suspend fun sendInformation(deviceInformation: Map<String, Any>):  Map<String, Any> {
        Log.d(TAG, "Sending the following information: $deviceInformation")
        val url = "${GroovitApiClient.BASE_URL}/nfc"
        val jsonBody = JSONObject(deviceInformation).toString()
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonBody.toRequestBody(mediaType)

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        Log.d(TAG, "Request URL: ${request.url}")
        Log.d(TAG, "Request Method: ${request.method}")
        Log.d(TAG, "Request Body: $jsonBody")

        var callbackMap: Map<String, Any> = emptyMap()
        // execute() blocks until the server answers, so the call runs on the IO dispatcher.
        withContext(Dispatchers.IO) {

            try {
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()

                var statusCode = response.code
                // A non-2xx status or a missing body both give "Unexpected response" with the real
                // status code.
                callbackMap = if (response.isSuccessful && responseBody != null) {
                    try {
                        val jsonResponse = JSONObject(responseBody)
                        // optString gives "" for absent keys. "redirect" is true unless the server
                        // sends false.
                        mapOf(
                            "statusCode" to statusCode,
                            "type" to jsonResponse.optString("type"),
                            "number" to jsonResponse.optString("number"),
                            "redirect" to jsonResponse.optBoolean("redirect", true)
                        )
                    } catch (e: JSONException) {
                        Log.e(TAG, "JSON parsing error: ", e)
                        mapOf("statusCode" to statusCode, "error" to "Invalid JSON response")
                    }
                } else {
                    mapOf("statusCode" to statusCode, "error" to "Unexpected response")
                }
            } catch (e: IOException) {
                Log.e(TAG, "Failed to send information", e)
                // -1 means no HTTP response was received. A null exception message becomes "".
                callbackMap = mapOf("statusCode" to -1, "error" to (e.message ?: ""))
            }
        }
        return callbackMap
    }
}
