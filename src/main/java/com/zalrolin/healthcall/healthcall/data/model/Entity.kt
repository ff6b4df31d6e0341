/*
 * Defines a data record that can be written to an Android Parcel and encoded with kotlinx
 * serialization.
 */
package com.zalrolin.healthcall.healthcall.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * id, status and roomNumber default to null, so they may be left out when building or decoding;
 * only roomNumber can be changed later.
 */
@Parcelize
@Serializable
data class Entity(
    val id: String? = null,
    val name: String,
    val photoUrl: String,
    val type: EntityType,
    val status: CallStatus? = null,
    var roomNumber: String? = null
):Parcelable
