package com.zalrolin.healthcall.healthcall.utils

data class DiagnosticEvent(
    val timestampMillis: Long,
    val level: String,
    val source: String,
    val event: String,
    val detail: String? = null
) {
    /**
     * For example, 1000 · E · Net · fail. The detail segment is left out when it is null.
     */
    fun asText(): String = buildString {
        append(timestampMillis)
        append(" · ")
        append(level)
        append(" · ")
        append(source)
        append(" · ")
        append(event)
        if (detail != null) {
            append(" · ")
            append(detail)
        }
    }
}
