package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "comment" fills needsComment; a missing photo becomes false and a missing audio
 * becomes true.
 */
@Serializable
data class ActageItemApiResponse(
    val name: String,
    @SerialName("comment")
    val needsComment: Boolean,
    val photo: Boolean = false,      // Repli utilisé quand photoType est absent ou inconnu
    val photoType: String? = null,   // Code lu par ActageInputType.fromCode
    val audio: Boolean = true
)
