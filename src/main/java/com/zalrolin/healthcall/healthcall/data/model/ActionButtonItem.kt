/*
 * Holds the display state of one action button, decoded from serialized data.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

/**
 * Every property but messageDisabled has no default, so input lacking any of them fails to decode.
 */
@Serializable
data class ActionButtonItem(
    val id: String,
    val icon: String,
    val label: String,
    val activeColor: String,
    val disabled: Boolean,
    val count: Int,
    val messageDisabled: String = ""

)
