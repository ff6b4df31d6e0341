/*
 * One section of terms text: a heading with its body.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TermElement (
    val heading: String,
    val text: String
)
