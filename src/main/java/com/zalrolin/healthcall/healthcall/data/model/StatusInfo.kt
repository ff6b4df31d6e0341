package com.zalrolin.healthcall.healthcall.data.model

import android.os.Parcelable
import com.zalrolin.healthcall.healthcall.data.serializer.StringOrNumberSerializer
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Parcelize lets this travel in Android Bundles or Intents, and JSON keys must match these
 * property names.
 */
@Parcelize
@Serializable
data class StatusInfo (
    val end: Boolean,
    val type: String,
    // Accepts the date as either a JSON string or a number
    @Serializable(with = StringOrNumberSerializer::class)
    val date: String,
    val repetition: Int
) : Parcelable
