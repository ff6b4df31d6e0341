/*
 * Defines the parcelable call record, with helpers to sort calls, build them and write them out as
 * the API's JSON. The call length is stored as milliseconds and read back as a Duration through
 * the duration extension. createCall takes the status enum's name as statusName. Each call becomes
 * a CallApiItem through toApiItem, which writes the start time and the delay as text.
 * toApiResponseJson then wraps those items in a CallApiResponse and encodes it with
 * kotlinx.serialization.
 */
package com.zalrolin.healthcall.healthcall.data.model

import android.os.Parcelable
import java.time.LocalTime
import kotlinx.parcelize.Parcelize
import java.time.Duration
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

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

/**
 * Trie les appels par priorité de statut
 */
fun List<Call>.sortedByStatus(): List<Call> {
    // sortedBy is stable, so calls with equal priority keep their incoming order, and lower
    // priority values come first.
    return this.sortedBy { it.status.priority }
}

val Call.duration: Duration
    get() = Duration.ofMillis(durationInMillis)

fun createCall(
    entityList: List<Entity>,
    status: CallStatus,
    duration: Duration,
    roomType: String,
    roomCodeType: Int,
    roomNumber: String,
    startTime: LocalTime,
    place: String,
    service: String,
    presenceTime: List<Long>,
    originalStatusCode: Int? = null
): Call {
    // sensitive, statusColor and delayColor are not parameters, so they always take their declared
    // defaults here.
    return Call(
        entityList = entityList,
        status = status,
        durationInMillis = duration.toMillis(),
        roomType = roomType,
        roomCodeType = roomCodeType,
        roomNumber = roomNumber,
        startTime = startTime,
        place = place,
        statusName = status.name,
        service = service,
        presenceTime = presenceTime,
        originalStatusCode = originalStatusCode
    )
}

// Mappers

/**
 * Mappe un objet Call vers un CallApiItem (format de l'API)
 */
private fun Call.toApiItem(): CallApiItem {
    // Uses the code kept from parsing first, then the first code of the status, then 0, so a call
    // built by createCall still gets a code.
    val statusCode = originalStatusCode ?: status.codes.firstOrNull() ?: 0

    // Formatage du temps : "14h05"
    val time = "${startTime.hour}h${startTime.minute.toString().padStart(2, '0')}"

    // Formatage du délai : "2 min."
    val delay = "${duration.toMinutes()} min."

    // Arguments are positional and must follow CallApiItem's constructor order; the two lists and
    // two strings are sent empty. toMinutes truncates, so 150000 ms gives "2 min.".
    return CallApiItem(
        statusName,
        statusColor,
        statusCode,
        emptyList(),
        presenceTime,
        time,
        delay,
        delayColor,
        roomNumber,
        roomType,
        roomCodeType,
        place,
        service,
        emptyList(),
        "",
        "",
        entityList.map { entity ->
            EntityCallApi(entity.id, entity.name, entity.photoUrl, entity.type)
        },
        sensitive
    )
}

/**
 * Sérialise une liste d'appels au format JSON de l'API
 */
fun List<Call>.toApiResponseJson(): String {
    // nightMode is always sent as false.
    val response = CallApiResponse(false, this.map { it.toApiItem() })
    return Json.encodeToString(response)
}
