/*
 * Declares the serializable API response and maps its items back into Call and Entity objects.
 * mapCallApiItemToCall reads the text time and delay in the form toApiItem writes them. It
 * resolves the status from its code and copies the call's status and room number onto each entity.
 * The raw status code is also kept on the Call, so encoding it again sends the same code.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.IOException
import java.time.Duration
import java.time.LocalTime

@Serializable
data class CallApiResponse(
    @SerialName("night_mode") val nightMode: Boolean,
    val calls: List<CallApiItem>
)

// --- Mappers ---

/**
 * Mappe un EntityCallApi vers Entity
 */
fun EntityCallApi.toEntity(status: CallStatus? = null, roomNumber: String? = null): Entity {
    /**
     * Status and room number are not part of EntityCallApi, so they stay null unless the caller
     * passes them.
     */
    return Entity(
        id = this.id,
        name = this.name,
        photoUrl = this.photoUrl,
        type = this.type,
        status = status,
        roomNumber = roomNumber
    )
}

/**
 * Mappe une liste de EntityCallApi vers une liste de Entity
 */
fun List<EntityCallApi>.toEntityList(status: CallStatus? = null, roomNumber: String? = null): List<Entity> {
    return this.map { it.toEntity(status, roomNumber) }
}

/**
 * Mappe un CallApiItem vers un objet Call
 */
@Throws(IOException::class)
fun mapCallApiItemToCall(item: CallApiItem): Call {
    val status = CallStatus.fromCode(item.statusCode)

    // Parsing temps "14h30"
    val timeParts = item.time.split("h")
    // "14h05" splits into "14" and "05", giving 14:05; a missing or non-numeric part becomes 0.
    val hour = timeParts.getOrNull(0)?.toIntOrNull() ?: 0
    val minute = timeParts.getOrNull(1)?.toIntOrNull() ?: 0
    // LocalTime.of throws DateTimeException when the hour is above 23 or the minute above 59.
    val startTime = LocalTime.of(hour, minute)

    // Parsing durée
    val durationMillis = Duration.ofMinutes(
        item.delay
            .filter { it.isDigit() }
            .toLongOrNull()
            ?: 0L
    ).toMillis()

    // Chaque entité reçoit le statut et le numéro de chambre de l'appel
    val entityList = item.entities.map { it.toEntity(CallStatus.fromCode(item.statusCode), item.number) }

    // For the delay, only the digits are kept, so "2 min." becomes 2 minutes, or 120000 ms, and
    // text with no digit gives 0.
    return Call(
        entityList = entityList,
        status = status,
        durationInMillis = durationMillis,
        roomType = item.roomType,
        roomCodeType = item.roomCodeType,
        roomNumber = item.number,
        startTime = startTime,
        place = item.place,
        sensitive = item.sensitive,
        statusColor = item.statusColor,
        delayColor = item.delayColor,
        statusName = item.statusName,
        service = item.service,
        presenceTime = item.presenceTime,
        originalStatusCode = item.statusCode
    )
}
