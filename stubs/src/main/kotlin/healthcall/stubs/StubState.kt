package healthcall.stubs

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

// The stub server's in-memory state: what the seed file (stub-data.json) describes, plus everything
// the requests change. Tests read it through the public, synchronized accessors at the bottom.

internal fun JsonObject.s(k: String, d: String = "") = (this[k] as? JsonPrimitive)?.contentOrNull ?: d
internal fun JsonObject.i(k: String, d: Int = 0) = (this[k] as? JsonPrimitive)?.intOrNull ?: d
internal fun JsonObject.l(k: String, d: Long = 0) = (this[k] as? JsonPrimitive)?.longOrNull ?: d
internal fun JsonObject.b(k: String, d: Boolean = false) = (this[k] as? JsonPrimitive)?.booleanOrNull ?: d
internal fun JsonObject.sl(k: String) = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
internal fun JsonObject.ol(k: String) = (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
internal fun JsonObject.o(k: String) = this[k] as? JsonObject

class Establishment(val clientNumber: String, val password: String, val name: String,
                    val nightFrom: Int, val nightTo: Int, val services: Map<String, String>)

class Room(val clientNumber: String, val number: String, val service: String, val location: String,
           val extension: String, val unavailable: Map<String, String>) {
    var lightOn = false
    var doorOpen = false
    /** Who asked for backup here (code or device uuid) -> when. Cleared when the room empties. */
    val backups = LinkedHashMap<String, Long>()
    var handlingCount = 0
    var handledBy: String? = null
    var handledAt: Long? = null
}

class Device(val uuid: String, val name: String, val clientNumber: String, val room: String?) {
    val isTablet get() = room != null
    var loggedCode: String? = null
    var loginAt: Long? = null
    var battery: Int? = null
    var charging: Boolean? = null
}

class Staff(j: JsonObject) {
    val id = j.s("_id"); val code = j.s("code"); val clientNumber = j.s("clientNumber")
    var nom = j.s("nom"); var sexe = j.s("sexe"); var email = j.s("email"); val role = j.s("role")
    val services = j.sl("services").toMutableList()
    val smartphone: String? = j.s("smartphone").ifBlank { null }
    var photo = j.s("photo"); val gsm = j.s("gsm"); val numreg = j.s("numreg"); val extension = j.s("extension")
    val modification = j.b("modification"); val denied = j.sl("denied").toSet()
    var locale = j.s("locale", "fr-FR"); var fontSize = j.s("size", "1.0").toFloatOrNull() ?: 1.0f
}

class Resident(j: JsonObject) {
    val id = j.s("_id"); val clientNumber = j.s("clientNumber"); val firstname = j.s("firstname")
    val lastname = j.s("lastname"); val sex = j.s("sex"); val room = j.s("room"); val bed: String? = j.s("bed").ifBlank { null }
    val service = j.s("service"); var status = j.s("status", "enabled"); val sensitive = j.b("sensitive")
    val photo = j.s("photo"); val numreg = j.s("numreg"); val phone: String? = j.s("phone").ifBlank { null }
    val date = j.l("date"); val sensitiveStatus = j.o("sensitiveStatus")
    var statusSince: Long? = null
    val name get() = "$firstname $lastname"
}

class Care(val seed: JsonObject, val clientNumber: String) {
    val id = seed.s("_id"); val residentId = seed.s("resident"); val time = seed.s("time", "08:00")
    val window = seed.i("windowMinutes", 60); val action = seed.s("action"); val category = seed.s("category", "5")
    val photo = seed.s("photo", "2")
    var closedBy = ""
    var closure: JsonObject? = null
}

class Tech(val seed: JsonObject, val createdAt: Long) {
    val id = seed.s("_id"); val clientNumber = seed.s("clientNumber"); val room = seed.s("room")
    val category = seed.s("category", "5"); val description = seed.s("description")
    val commentType = seed.s("comment", "2"); val photoType = seed.s("photo", "2")
    var closure: JsonObject? = null
}

class ActiveCall(val id: String, val clientNumber: String, val room: String, val statusCode: Int,
                 val startedAt: Long, val residents: List<String>) {
    val readBy = LinkedHashSet<String>()
}

data class Presence(val code: String, val room: String, val since: Long)
class Upload(val name: String, val bytes: ByteArray, val kind: String, val deviceUuid: String)
data class RecordedRequest(val method: String, val path: String, val query: Map<String, String>, val body: String, val status: Int)
data class ChatEntry(val role: String, val content: String, val timestamp: String)

class StubState(seed: JsonObject, val clock: Clock = Clock.systemDefaultZone()) {
    internal val establishments = seed.ol("establishments").associate { e ->
        e.s("clientNumber") to Establishment(e.s("clientNumber"), e.s("password"), e.s("name"),
            e.i("nightFrom", 21), e.i("nightTo", 7), e.ol("services").associate { it.s("name") to it.s("extension") })
    }
    internal val rooms = seed.ol("rooms").map { r ->
        Room(r.s("clientNumber"), r.s("number"), r.s("service"), r.s("location"), r.s("extension"),
            r.o("unavailable")?.mapValues { (it.value as JsonPrimitive).content } ?: emptyMap())
    }
    internal val devices = (seed.ol("tablets").map { Device(it.s("uuid"), it.s("name"), it.s("clientNumber"), it.s("room")) } +
            seed.ol("smartphones").map { Device(it.s("uuid"), it.s("name"), it.s("clientNumber"), null) }).associateBy { it.uuid }
    internal val staff = seed.ol("staff").map(::Staff)
    internal val residents = seed.ol("residents").map(::Resident)
    internal val cares = seed.ol("cares").map { c -> Care(c, residents.firstOrNull { it.id == c.s("resident") }?.clientNumber ?: "") }
    internal val techs = seed.ol("techs").map { Tech(it, now() - it.l("createdMinutesAgo") * 60_000) }
    internal val calls = seed.ol("calls").map {
        ActiveCall(it.s("_id"), it.s("clientNumber"), it.s("room"), it.i("status_code", 1001),
            now() - it.l("startedMinutesAgo") * 60_000, it.sl("residents"))
    }.toMutableList()
    internal val buttons = seed.ol("buttons")
    internal val acts = seed.ol("acts")
    internal val nfcTags = seed.ol("nfcTags")
    internal val conditions = seed.o("conditions") ?: JsonObject(emptyMap())
    internal val seededPhotos = (residents.map { it.photo } + staff.map { it.photo }).filter { it.isNotBlank() }.toSet()

    internal val presences = LinkedHashMap<String, Presence>()          // code -> where
    internal val uploads = LinkedHashMap<String, Upload>()
    internal val recorded = ArrayList<RecordedRequest>()
    internal val actsDone = ArrayList<JsonObject>()
    internal val issues = ArrayList<JsonObject>()
    internal val events = ArrayList<JsonObject>()
    internal val chats = HashMap<String, MutableList<ChatEntry>>()     // code -> conversation
    internal var counter = 0
    /** When true, /tab/authorization also requires the code to be present in the tablet's room. */
    @Volatile var authorizationRequiresPresence = seed.b("authorizationRequiresPresence")

    internal fun now() = clock.millis()
    internal fun zoned(ms: Long): ZonedDateTime = Instant.ofEpochMilli(ms).atZone(clock.zone)
    internal fun hhmm(ms: Long): String = zoned(ms).let { "${it.hour}h${it.minute.toString().padStart(2, '0')}" }
    internal fun fr(ms: Long, pattern: String = "dd/MM/yyyy HH:mm"): String = zoned(ms).format(DateTimeFormatter.ofPattern(pattern))
    internal fun nextId(prefix: String) = "$prefix-${++counter}"

    /** A care's due time today, in epoch ms. */
    internal fun dueAt(c: Care): Long {
        val t = runCatching { LocalTime.parse(c.time) }.getOrDefault(LocalTime.of(8, 0))
        return LocalDateTime.of(LocalDate.now(clock), t).atZone(clock.zone).toInstant().toEpochMilli()
    }
    internal fun isPast(c: Care) = now() > dueAt(c) + c.window * 60_000L

    internal fun openCares(r: Resident) = cares.filter { it.residentId == r.id && it.closure == null }
    internal fun openTechs(clientNumber: String, room: String) = techs.filter { it.clientNumber == clientNumber && it.room == room && it.closure == null }
    internal fun residentsIn(room: Room) = residents.filter { it.clientNumber == room.clientNumber && it.room == room.number }
    internal fun presentIn(room: Room) = presences.values.filter { it.room == room.number && staffOf(room.clientNumber, it.code) != null }.sortedBy { it.since }
    internal fun staffOf(clientNumber: String, code: String) = staff.firstOrNull { it.clientNumber == clientNumber && it.code == code }
    internal fun roomOf(clientNumber: String, number: String) = rooms.firstOrNull { it.clientNumber == clientNumber && it.number == number }
    internal fun loggedDevice(code: String, clientNumber: String) = devices.values.firstOrNull { it.clientNumber == clientNumber && it.loggedCode == code }
    /** The person behind a device: the one logged in on it, else the staff member it is assigned to. */
    internal fun userOf(d: Device): Staff? =
        d.loggedCode?.let { staffOf(d.clientNumber, it) } ?: staff.firstOrNull { it.clientNumber == d.clientNumber && it.smartphone == d.uuid }

    internal fun event(clientNumber: String, type: String, message: String) {
        events += JsonObject(mapOf("clientNumber" to JsonPrimitive(clientNumber), "type" to JsonPrimitive(type),
            "message" to JsonPrimitive(message), "time" to JsonPrimitive(hhmm(now())), "date" to JsonPrimitive(now())))
    }

    /** Arrival or departure of [code] in [room]; one room at a time. Returns true when now present. */
    internal fun togglePresence(room: Room, code: String): Boolean {
        val current = presences[code]
        val name = staffOf(room.clientNumber, code)?.nom ?: code
        if (current != null && current.room == room.number) {
            leave(code)
            event(room.clientNumber, "logout_presence", "$name a quitté la chambre ${room.number}")
            return false
        }
        if (current != null) leave(code)
        presences[code] = Presence(code, room.number, now())
        event(room.clientNumber, "presence", "$name est présent(e) dans la chambre ${room.number}")
        return true
    }

    private fun leave(code: String) {
        val p = presences.remove(code) ?: return
        val room = rooms.firstOrNull { r -> r.number == p.room && staffOf(r.clientNumber, code) != null } ?: return
        room.backups.remove(code)
        if (presentIn(room).isEmpty()) { room.backups.clear(); room.handlingCount = 0 }
    }

    internal fun record(r: RecordedRequest) { recorded += r }

    // ------------------------------------------------------------ read-only views for tests
    @Synchronized fun requests(): List<RecordedRequest> = recorded.toList()
    @Synchronized fun requests(pathPrefix: String): List<RecordedRequest> = recorded.filter { it.path.startsWith(pathPrefix) }
    /** code -> room number of everyone present somewhere. */
    @Synchronized fun presences(): Map<String, String> = presences.mapValues { it.value.room }
    @Synchronized fun presentCodes(room: String): List<String> = presences.values.filter { it.room == room }.sortedBy { it.since }.map { it.code }
    @Synchronized fun validatedCareIds(): List<String> = cares.filter { it.closure != null }.map { it.id }
    @Synchronized fun validatedTechIds(): List<String> = techs.filter { it.closure != null }.map { it.id }
    @Synchronized fun validation(id: String): String? = (cares.firstOrNull { it.id == id }?.closure ?: techs.firstOrNull { it.id == id }?.closure)?.toString()
    @Synchronized fun residentStatus(residentId: String): String? = residents.firstOrNull { it.id == residentId }?.status
    @Synchronized fun backupCount(room: String): Int = rooms.filter { it.number == room }.sumOf { it.backups.size }
    @Synchronized fun handlingCount(room: String): Int = rooms.filter { it.number == room }.sumOf { it.handlingCount }
    @Synchronized fun lightOn(room: String): Boolean = rooms.any { it.number == room && it.lightOn }
    @Synchronized fun doorOpen(room: String): Boolean = rooms.any { it.number == room && it.doorOpen }
    @Synchronized fun loggedCode(deviceUuid: String): String? = devices[deviceUuid]?.loggedCode
    @Synchronized fun battery(deviceUuid: String): Pair<Int?, Boolean?> = devices[deviceUuid].let { it?.battery to it?.charging }
    @Synchronized fun staffServices(code: String): List<String> = staff.filter { it.code == code }.flatMap { it.services }
    @Synchronized fun staffProfile(code: String): Map<String, String> = staff.firstOrNull { it.code == code }?.let {
        mapOf("nom" to it.nom, "sexe" to it.sexe, "email" to it.email, "locale" to it.locale, "size" to it.fontSize.toString(), "photo" to it.photo)
    } ?: emptyMap()
    @Synchronized fun uploadNames(): List<String> = uploads.keys.toList()
    @Synchronized fun upload(name: String): ByteArray? = uploads[name]?.bytes
    @Synchronized fun actsRecorded(): List<String> = actsDone.map { it.toString() }
    @Synchronized fun activeCallRooms(): List<String> = calls.map { it.room }
    @Synchronized fun careAiHistory(code: String): List<ChatEntry> = chats[code]?.toList() ?: emptyList()
    @Synchronized fun events(): List<String> = events.map { it.s("message") }
    @Synchronized fun issues(): List<String> = issues.map { it.toString() }
}

internal fun JsonElement?.asObj(): JsonObject? = this as? JsonObject
