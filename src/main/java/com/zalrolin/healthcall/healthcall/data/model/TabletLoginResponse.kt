/*
 * Carries the two boolean flags of a login reply; both must be present.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TabletLoginResponse(
    val success: Boolean,
    val isPresent: Boolean,
)
