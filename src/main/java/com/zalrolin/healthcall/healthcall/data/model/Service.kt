package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data class représentant un service de soins dans un établissement.
 *
 * Paramètres :
 * @param name Le nom du service (ex. "Service A", "Service B").
 * @param count Le nombre de résidents affectés à ce service.
 * @param isIn Indique si les résidents du service sont "en" ce service (présents / rattachés),
 * sérialisé sous le nom `in`.
 */

@Serializable
data class Service(
    val name: String,
    val count: Int,
    @SerialName("in") val isIn: Boolean
)
