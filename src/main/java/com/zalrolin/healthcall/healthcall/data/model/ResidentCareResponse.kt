/*
 * Serializable resident record with identity details plus care and tech lists, which decode as
 * empty when their keys are absent.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResidentCareResponse (
    val clientNumber: String,
    @SerialName("_id")
    val id: String,
    val name: String,
    val sex: String,
    val room: String,
    val service: String,
    val photo:String,
    val careList : List<Care> = emptyList(),
    val techList : List<Tech> = emptyList()
)
