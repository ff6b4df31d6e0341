/*
 * Models one call participant's id, name, photo and entity type, serializable with
 * kotlinx.serialization and parcelable for Android components.
 */
package com.zalrolin.healthcall.healthcall.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * isResident defaults to the opposite of isCollaborator, though callers can pass both flags
 * explicitly.
 */
@Serializable
@Parcelize
data class CallResident(
    val id: String?,
    val name: String,
    val photoUrl: String,
    val type: EntityType,
    val isCollaborator: Boolean = false,
    val isResident: Boolean = !isCollaborator
) : Parcelable
