/*
 * Holds one call record decoded from JSON with kotlinx.serialization, including its status,
 * timing, room, service, collaborators and residents. The pesDate field is read through
 * PesDateSerializer and has a default, so its key may be absent.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CallApiItem(
    @SerialName("statut_name") val statusName: String,
    @SerialName("statut_color") val statusColor: String,
    @SerialName("status_code") val statusCode: Int,
    @SerialName("presence") val presence: List<String>,
    @SerialName("presenceTime") val presenceTime: List<Long>,
    @SerialName("time") val time: String,
    @SerialName("delay") val delay: String,
    @SerialName("delay_color") val delayColor: String,
    @SerialName("number") val number: String,
    @SerialName("typelocal") val roomType: String,
    @SerialName("typelocal_code") val roomCodeType: Int,
    @SerialName("emplacement") val place: String,
    @SerialName("service") val service: String,
    @SerialName("list_collab") val collaborators: List<String>,
    @SerialName("pesName") val pesName: String,
    @SerialName("pesDate") @Serializable(with = PesDateSerializer::class) val pesDate: String = "",
    @SerialName("residents") val entities: List<EntityCallApi>,
    @SerialName("sensitive") val sensitive: Boolean
)
