/*
 * Serializable call entity that reads the JSON keys "_id" and "url_photo" into id and photoUrl; id
 * may be absent.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EntityCallApi (
    @SerialName("_id")
    val id: String? = null,
    val name:String,
    @SerialName("url_photo")
    val photoUrl:String,
    val type: EntityType,
)
