/*
 * Decoded photo reply; `url` may be absent and then stays null.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhotoApiResponse(
    val photo: String,
    val url: String? = null
)
