/*
 * Serializable repeat rule whose five fields all lack defaults; the nested RepetitionEnd must also
 * be serializable.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Repetition(
    val type    : String,
    val occurrence: Int,
    val days    : List<String>,
    val month   : String,
    val end     : RepetitionEnd
)
