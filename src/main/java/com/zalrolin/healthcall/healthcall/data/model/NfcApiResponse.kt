/*
 * Decoded NFC API reply; `type` goes through NfcTypeSerializer, which rejects unknown strings.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NfcApiResponse(
    @Serializable(with = NfcTypeSerializer::class)
    val type: NfcType,
    val number: String,
    val redirect: Boolean
)
