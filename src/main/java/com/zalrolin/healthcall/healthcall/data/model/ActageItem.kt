package com.zalrolin.healthcall.healthcall.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Représente un item de type Actage
 */
@Parcelize
@Serializable
data class ActageItem(
    @SerialName("name")
    val displayName: String,
    @SerialName("comment")
    val needsComment: Boolean,
    val photo: Boolean = true,
    @SerialName("photoType")
    val photoType: String? = null,
    val audio: Boolean = true
) : Parcelable
