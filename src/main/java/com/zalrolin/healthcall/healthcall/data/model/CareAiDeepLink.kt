/*
 * Holds a mode, a text and a nonce, and mode and text may be null.
 */
package com.zalrolin.healthcall.healthcall.data.model

data class CareAiDeepLink(
    val mode: String?,
    val text: String?,
    val nonce: Long,
)
