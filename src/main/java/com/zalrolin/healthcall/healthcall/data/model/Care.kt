/*
 * Describes one care entry read from JSON with kotlinx.serialization, where the id comes from the
 * "_id" key and the type from "careType" through CareTypeSerializer.
 */
package com.zalrolin.healthcall.healthcall.data.model

import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Treats the Long as milliseconds since the epoch, as the Date constructor expects.
 */
fun Long.toDate(): Date = Date(this)

/**
 * The description, duration and isCompleted keys may be missing from the input and then become
 * null, null and false.
 */
@Serializable
data class Care(
    @SerialName("_id") val id: String,
    @SerialName("clientNumber") val clientNumber: String,
    val date: Long,
    val dateFr: String,
    val repetition: Repetition,
    val time: String,
    val delay: Delay,
    val resident: List<String>,
    @SerialName("careType")
    @Serializable(with = CareTypeSerializer::class)
    val type: CareType,
    val action: String,
    val quantity: String,
    val inamiCode: String,
    val personInCharge: List<String>,
    val closedBy: String,
    var photo: String,
    val idCaresPlanning: String,
    val idcare: String,
    val description: String? = null,
    val duration: String? = null,
    val isCompleted: Boolean = false
) {
    // Alias de 'action'
    val title: String get() = action
}
