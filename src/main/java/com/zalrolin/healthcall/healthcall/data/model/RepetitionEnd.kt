/*
 * Serializable record describing a repetition's end by type, date and count.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RepetitionEnd (
    val type: String,
    val date: String,
    val repetition: Int,
)
