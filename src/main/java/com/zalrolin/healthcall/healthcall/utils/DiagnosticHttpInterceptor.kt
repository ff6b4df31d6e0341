/*
 * Logs each HTTP exchange that passes through an OkHttp client, both to Logcat and to
 * DiagnosticLogger, tagged with the source string given at construction. intercept describes the
 * request before proceeding. It then records either the response status with its body, or the
 * IOException, which it rethrows. Bodies are shown as text only when their media type looks
 * textual, capped at MAX_CAPTURED_BODY_BYTES; other bodies are reduced to their type and length.
 */
package com.zalrolin.healthcall.healthcall.utils

import android.util.Log

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer

class DiagnosticHttpInterceptor(private val source: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The request text is built before proceeding so that both the success branch and the
        // network-error branch can use it.
        val requestDetail = requestDetail(request)

        return try {
            val response = chain.proceed(request)
            val responseDetail = responseDetail(response)

            Log.d(
                source,
                "${request.method} ${request.url} — HTTP ${response.code} ${response.message} — réponse : $responseDetail",
            )
            DiagnosticLogger.info(
                source = source,
                event = "HTTP ${request.method} ${response.code}",
                detail = requestDetail + "\nRéponse : " + responseDetail,
            )

            response
        } catch (error: IOException) {
            DiagnosticLogger.error(
                source = source,
                event = "HTTP ${request.method} · erreur réseau",
                detail = requestDetail + "\nErreur : ${error::class.java.simpleName} · ${error.message.orEmpty()}",
            )
            // Rethrowing means the caller still sees the failure after it is logged; exceptions
            // other than IOException pass through unlogged.
            throw error
        }
    }

    private fun requestDetail(request: Request): String {
        return buildString {
            appendLine("Route : ${request.url}")
            append("Données envoyées : ")
            append(request.body?.toDiagnosticText() ?: "<aucune>")
        }
    }

    private fun responseDetail(response: Response): String {
        // A missing body gets the same placeholder as a blank text body.
        val responseBody = response.body ?: return "<corps vide>"
        val mediaType = responseBody.contentType()
        if (!mediaType.isTextual()) {
            return "<contenu binaire · ${mediaType ?: "inconnu"} · ${responseBody.contentLength()} octets>"
        }

        // peekBody leaves the original body readable for the caller
        val peeked = response.peekBody(MAX_CAPTURED_BODY_BYTES.toLong())
        val text = peeked.string()
        // Truncation is judged from the declared length: 20000 declared bytes gives true, while an
        // unknown length of -1 gives false.
        val truncated = responseBody.contentLength() > MAX_CAPTURED_BODY_BYTES

        return buildString {
            append(text.ifBlank { "<corps vide>" })
            if (truncated) append(TRUNCATION_SUFFIX)
        }
    }

    private fun RequestBody.toDiagnosticText(): String {
        val mediaType = contentType()
        if (!mediaType.isTextual()) {
            return "<contenu binaire · ${mediaType ?: "inconnu"} · ${contentLength()} octets>"
        }

        return runCatching {
            val buffer = Buffer()
            writeTo(buffer)
            val text = buffer.readUtf8()
            buildString {
                // Here the cap counts characters of the decoded string: a 20000-character body
                // keeps its first 16384 characters plus the suffix.
                append(text.take(MAX_CAPTURED_BODY_BYTES))
                if (text.length > MAX_CAPTURED_BODY_BYTES) append(TRUNCATION_SUFFIX)
            }
        }.getOrElse { "<corps illisible · ${it::class.java.simpleName}>" }
    }

    private fun MediaType?.isTextual(): Boolean {
        return this?.type == "text" ||
            this?.subtype?.contains("json", ignoreCase = true) == true ||
            this?.subtype?.contains("xml", ignoreCase = true) == true ||
            this?.subtype?.contains("form-urlencoded", ignoreCase = true) == true
    }

    private companion object {
        /**
         * 16 * 1024 = 16384; the suffix text states the same limit, so the two must change
         * together.
         */
        const val MAX_CAPTURED_BODY_BYTES = 16 * 1024
        const val TRUNCATION_SUFFIX = "\n… réponse tronquée à 16 Ko"
    }
}
