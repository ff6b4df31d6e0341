/*
 * Models one collaborator record for JSON encoding and decoding with kotlinx.serialization.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys for properties without defaults must be present when decoding; _id, personnel_list and
 * url_photo map onto differently named properties.
 */
@Serializable
data class Collaborator(
    @SerialName("_id") val id: String? = null,
    val personnelCode: String? = null,
    val clientNumber: String,
    @SerialName("personnel_list") val personnelList: String,
    val service: String,
    val username: String,
    val fonction: String,
    val sexe: String,
    val extension: String? = null,
    @SerialName("url_photo") val urlPhoto: String,
    val status: String? = null,
    val statusColor: String? = null
)
