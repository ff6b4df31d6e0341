/*
 * Holds a smartphone's uuid and name as one serializable value.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer.
 */
@Serializable
data class SmartphoneCredentials(
    val uuid: String,
    val name: String,
)
