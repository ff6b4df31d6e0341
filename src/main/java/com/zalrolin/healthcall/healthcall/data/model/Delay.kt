/*
 * A serializable record holding two Long timestamps, three strings and two boolean flags.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Delay (
    val dateStart: Long,
    val dateEnd: Long,
    val time: String,
    val delay: String,
    val newHour: String,
    val nextDay: Boolean,
    val isPast: Boolean
)
