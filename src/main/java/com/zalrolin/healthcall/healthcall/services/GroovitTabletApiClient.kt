/*
 * Calls the tablet HTTP endpoints through one shared OkHttp client. Each public method builds its
 * request from baseUrl, the tablet UUID and the client number, then hands it to execute. execute
 * enqueues the call, logs the method and URL without any code query parameter, and reads the body
 * on the OkHttp thread. It then posts the outcome to the main thread: the raw body text goes to
 * onSuccess, and a short French message goes to onError. The JSON in the body is never parsed
 * here, so callers must decode it.
 */
package com.zalrolin.healthcall.healthcall.services

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalrolin.healthcall.healthcall.utils.DiagnosticHttpInterceptor
import com.zalrolin.healthcall.healthcall.utils.DiagnosticLogger
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object GroovitTabletApiClient {
    private const val TAG = "GroovitTabletApiClient"
    /** Read at each use: the system property healthcall.tablet.api.url points the app at another server. */
    private val baseUrl get() = System.getProperty("healthcall.tablet.api.url") ?: "https://tablet-api.example/api"

    /**
     * One client for every request, so OkHttp reuses its connection pool and dispatcher, and the
     * diagnostic interceptor sees each call.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(DiagnosticHttpInterceptor(TAG))
        .build()

    /**
     * Bound to the main looper, so both callbacks run on the UI thread whatever OkHttp thread
     * finished the call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getTablets(
        clientNumber: String,
        passwordEtablissement: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // The credentials travel as form fields in the POST body, so the URL that execute logs
        // contains neither of them.
        val request = Request.Builder()
            .url("$baseUrl/tab/tablets")
            .post(
                FormBody.Builder()
                    .add("clientNumber", clientNumber)
                    .add("passwordetablissement", passwordEtablissement)
                    .build()
            )
            .build()
        execute(request, onSuccess, onError)
    }

    fun getButtonList(
        tabletUuid: String,
        clientNumber: String,
        personnelCode: String? = null,
        residentId: String? = null,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // toHttpUrl throws IllegalArgumentException in the caller, before any callback, if baseUrl
        // plus tabletUuid is not a valid http or https URL.
        val urlBuilder = "$baseUrl/tab/buttonlist/$tabletUuid"
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("clientNumber", clientNumber)

        // Null or blank filters are left out; for example, personnelCode "" and residentId "12"
        // give ?clientNumber=X&resident=12.
        if (!personnelCode.isNullOrBlank()) urlBuilder.addQueryParameter("code", personnelCode)
        if (!residentId.isNullOrBlank()) urlBuilder.addQueryParameter("resident", residentId)

        val request = Request.Builder()
            .url(urlBuilder.build())
            .get()
            .build()

        execute(request, onSuccess, onError)
    }

    /**
     * Shared by the JSON bodies of login, authorize and getCollaborator.
     */
    private val JSON_MEDIA_TYPE = "application/json".toMediaType()

    // POST /tab/login/:uuidtablett?clientNumber=
    fun login(
        tabletUuid: String,
        clientNumber: String,
        personnelCode: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = "$baseUrl/tab/login/$tabletUuid"
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("clientNumber", clientNumber)
            .build()

        // JSONObject builds the body, so the personnel code is escaped as a JSON string and never
        // appears in the URL.
        val body = JSONObject().put("code", personnelCode).toString().toRequestBody(JSON_MEDIA_TYPE)

        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        execute(request, onSuccess, onError)
    }

    // Body: { "code": "<code_personnel>" } — JSON
    fun authorize(
        tabletUuid: String,
        clientNumber: String,
        personnelCode: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Same request shape as login; only the path segment differs.
        val url = "$baseUrl/tab/authorization/$tabletUuid"
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("clientNumber", clientNumber)
            .build()

        val body = JSONObject().put("code", personnelCode).toString().toRequestBody(JSON_MEDIA_TYPE)

        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        execute(request, onSuccess, onError)
    }

    fun getPresences(
        tabletUuid: String,
        clientNumber: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = "$baseUrl/tab/presences/$tabletUuid"
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("clientNumber", clientNumber)
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        execute(request, onSuccess, onError)
    }

    fun getResidentsByLocal(
        tabletUuid: String,
        clientNumber: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // url(String) parses the whole string, query included, and throws IllegalArgumentException
        // in the caller if it is not a valid URL.
        val request = Request.Builder()
            .url("$baseUrl/tab/residentbylocal/$tabletUuid?clientNumber=$clientNumber")
            .get()
            .build()
        execute(request, onSuccess, onError)
    }

    fun getCollaborator(
        tabletUuid: String,
        clientNumber: String,
        personnelCode: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val body = JSONObject().put("code", personnelCode).toString().toRequestBody(JSON_MEDIA_TYPE)
        // Like login, but the client number is written into the string instead of going through
        // addQueryParameter.
        val request = Request.Builder()
            .url("$baseUrl/tab/collaborator/$tabletUuid?clientNumber=$clientNumber")
            .post(body)
            .build()
        execute(request, onSuccess, onError)
    }

    /**
     * enqueue returns at once; later one of onSuccess or onError runs on the main thread for the
     * request.
     */
    private fun execute(
        request: Request,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Le code personnel n'apparaît pas dans les logs
        val loggedUrl = request.url.newBuilder().removeAllQueryParameters("code").build()
        // For example, /tab/buttonlist/u1?clientNumber=7&code=1234 is logged as
        // /tab/buttonlist/u1?clientNumber=7.
        Log.i(TAG, "${request.method} $loggedUrl")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "${request.method} $loggedUrl — erreur réseau : ${e.message}", e)
                // Only the exception class name goes to DiagnosticLogger, not its message.
                DiagnosticLogger.error(TAG, "Échec réseau ${request.method}", e.javaClass.simpleName)
                // The caller gets only a generic message; the cause stays in the logs.
                mainHandler.post { onError("Erreur réseau") }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the OkHttp thread, because use closes the response when
                // this block ends, even if reading throws. OkHttp calls no onFailure for an error
                // thrown here, so a read that fails is handed to onFailure.
                response.use {
                    val body = try {
                        response.body?.string() ?: ""
                    } catch (e: IOException) {
                        onFailure(call, e)
                        return
                    }
                    // This runs after use has closed the response; it touches only the body string
                    // already read and the status values held by Response.
                    mainHandler.post {
                        // isSuccessful covers codes 200 to 299; any other code, for example 404,
                        // ends in onError("Erreur serveur (404)").
                        if (response.isSuccessful) {
                            onSuccess(body)
                        } else {
                            // The full response body is written to logcat, and a blank body is
                            // logged as <corps vide>.
                            Log.e(
                                TAG,
                                "${request.method} $loggedUrl — HTTP ${response.code} ${response.message} — réponse : ${body.ifBlank { "<corps vide>" }}"
                            )
                            // DiagnosticLogger receives only the status code, not the response
                            // body.
                            DiagnosticLogger.error(
                                TAG,
                                "Échec HTTP ${request.method}",
                                "HTTP ${response.code}"
                            )
                            onError("Erreur serveur (${response.code})")
                        }
                    }
                }
            }
        })
    }
}
