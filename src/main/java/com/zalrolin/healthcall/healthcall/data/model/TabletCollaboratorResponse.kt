/*
 * Holds one collaborator record decoded from JSON and maps it into the app's Collaborator model
 * through toCollaborator.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except nom and clientNumber has a default, so it may be missing from the JSON; a
 * missing nom or clientNumber makes decoding fail, and the JSON key _id fills id.
 */
@Serializable
data class TabletCollaboratorResponse(
    @SerialName("_id") val id: String? = null,
    val code: String = "",
    val status: String = "",
    val sexe: String = "",
    val nom: String,
    val role: String = "",
    val photo: String = "",
    val clientNumber: String
) {
    /**
     * A blank code becomes null; personnelList and service stay empty because this response lacks
     * them.
     */
    fun toCollaborator() = Collaborator(
        id = id,
        personnelCode = code.takeUnless { it.isBlank() },
        clientNumber = clientNumber,
        personnelList = "",
        service = "",
        username = nom,
        fonction = role,
        sexe = sexe,
        status = status,
        urlPhoto = photo,
    )
}
