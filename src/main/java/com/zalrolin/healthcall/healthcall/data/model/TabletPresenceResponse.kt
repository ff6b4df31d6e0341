package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if "_id", nom or clientNumber is absent; any other missing key becomes an empty
 * string.
 */
@Serializable
data class TabletPresenceResponse(
    @SerialName("_id")
    val id: String,
    val status: String = "",
    val sexe: String = "",
    val code: String = "",
    val nom: String,
    val role: String = "",
    val photo: String = "",
    val clientNumber: String
) {
    /**
     * The two positional arguments (personnelList, service) are always empty strings, and code is
     * passed as personnelCode.
     */
    fun toCollaborator() = Collaborator(
        id = id,
        personnelCode = code,
        clientNumber = clientNumber,
        "",
        "",
        username = nom,
        fonction = role,
        sexe = sexe,
        urlPhoto = photo,
        status = status
    )
}
