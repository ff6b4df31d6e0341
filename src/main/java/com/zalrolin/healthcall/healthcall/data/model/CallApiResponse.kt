package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when night_mode or calls is missing.
 */
@Serializable
data class CallApiResponse(
    @SerialName("night_mode") val nightMode: Boolean,
    val calls: List<CallApiItem>
)
