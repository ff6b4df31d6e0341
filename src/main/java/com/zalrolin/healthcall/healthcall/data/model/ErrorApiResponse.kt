/*
 * Serializable error body whose fields all default to null, so JSON without them still decodes.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorApiResponse (
    val statusCode: Int?=null,
    @Serializable(with = ErrorAsStringSerializer::class)
    val error: String? = null,
    val number:Int?=null,
    val message:String?=null,
)
