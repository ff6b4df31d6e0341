package com.zalrolin.healthcall.healthcall.data.model

import android.os.Parcelable
import java.time.LocalTime
import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes every constructor property, so Entity and CallStatus must be types it can
 * write; LocalTime goes through Java serialization.
 */
@Parcelize
data class Call(
    val entityList: List<Entity>,
    val status: CallStatus,
    val durationInMillis: Long,
    val roomType: String,
    val roomCodeType: Int,
    val roomNumber: String,
    val startTime: LocalTime,
    val place: String,
    val sensitive: Boolean = false,
    val statusColor: String = "#000000",
    val delayColor: String = "#FFFFFF",
    val statusName: String,
    val service: String,
    val presenceTime: List<Long> = emptyList(),
    val originalStatusCode: Int? = null
) : Parcelable
