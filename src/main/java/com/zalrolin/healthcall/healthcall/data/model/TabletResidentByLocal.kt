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
    /**
     * Fields this payload lacks get fixed defaults, and a blank photo URL becomes a null profile
     * image.
     */
    fun toResident(roomNumber: String, clientNumber: String): Resident {
        // Splits on runs of whitespace into at most two parts, so "A B C" gives first name "A" and
        // last name "B C". A blank name leaves both empty.
        val parts = name.trim().split(Regex("\\s+"), limit = 2)
        return Resident(
            id = id,
            clientNumber = clientNumber,
            status = status,
            profileImageUrl = photoUrl.ifBlank { null },
            pictureFileName = photoUrl,
            activePictureFileName = "",
            firstName = parts.firstOrNull() ?: "",
            lastName = if (parts.size > 1) parts[1] else "",
            gender = false,
            salutation = null,
            roomNumber = roomNumber,
            lastService = "",
            calls = StatusInfo(active = false, date = "", cause = "", units = 0),
            snacks = StatusInfo(active = false, date = "", cause = "", units = 0)
        )
    }
}
