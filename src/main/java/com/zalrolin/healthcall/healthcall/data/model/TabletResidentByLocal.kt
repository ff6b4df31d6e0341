/*
 * Deserializes a tablet's local resident record, with the JSON keys "_id" and "url_photo", and
 * converts it into the app's Resident model. toResident takes room and client number from the
 * caller, derives first and last name from the name, and fills every other field with fixed empty,
 * false or null values.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TabletResidentByLocal(
    val type: String,
    @SerialName("_id")
    val id: String,
    val status: ResidentStatus = ResidentStatus.PRESENT,
    val name: String,
    @SerialName("url_photo")
    val photoUrl: String = ""
) {
    fun toResident(roomNumber: String, clientNumber: String): Resident {
        // Splits at the first whitespace run only: " Anne  Marie Roy " gives ["Anne", "Marie
        // Roy"], and a single word gives an empty lastname.
        val parts = name.trim().split(Regex("\\s+"), limit = 2)
        return Resident(
            id = id,
            clientNumber = clientNumber,
            status = status,
            photo = photoUrl.ifBlank { null },
            photoUrl = photoUrl,
            sex = "",
            firstname = parts.firstOrNull() ?: "",
            lastname = if (parts.size > 1) parts[1] else "",
            sensitive = false,
            bed = null,
            room = roomNumber,
            service = "",
            endStatus = StatusInfo(end = false, date = "", type = "", repetition = 0),
            sensitiveStatus = StatusInfo(end = false, date = "", type = "", repetition = 0)
        )
    }
}
