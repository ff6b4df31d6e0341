// Healthcall stub server: a small, working stand-in replacement for the app's real server (the
// "Groovit" backend behind GroovitApiClient and GroovitTabletApiClient), for local runs and tests.
// One JDK HttpServer on 127.0.0.1 serves both clients under /api: /mob/*, /nfc and /tab/*. State is
// kept in memory (StubState), seeded from stub-data.json; answers are computed from that state and
// from each request. Shapes follow the app's @Serializable models (exact keys where the app
// decodes strictly). Speech to text, text to speech and the Care AI chat are stand-ins computed from
// the input: WAV duration, size and level; a tone as long as the text; the question turned back.
package healthcall.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Clock
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

class HttpError(val status: Int, override val message: String) : Exception(message)

class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")

class Multipart(val fields: Map<String, String>, val files: Map<String, Pair<String, ByteArray>>)

internal class Req(val method: String, val path: String, val query: Map<String, String>, val bytes: ByteArray, val contentType: String) {
    val text by lazy { String(bytes, Charsets.UTF_8) }
    val isMultipart = contentType.startsWith("multipart/", ignoreCase = true)
    private val isForm = contentType.contains("x-www-form-urlencoded", ignoreCase = true)
    val multipart by lazy { parseMultipart(bytes, contentType) }
    val form by lazy { if (isForm) parseQuery(text) else emptyMap() }
    val json: JsonObject by lazy {
        if (isMultipart || isForm || text.isBlank()) JsonObject(emptyMap())
        else (runCatching { Json.parseToJsonElement(text) }.getOrElse { throw HttpError(400, "Corps JSON invalide : ${it.message}") }
                as? JsonObject) ?: throw HttpError(400, "Un objet JSON est attendu")
    }

    fun field(k: String): String? = (json[k] as? JsonPrimitive)?.contentOrNull ?: form[k] ?: multipart.fields[k]
    fun need(k: String): String = field(k)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "Champ « $k » manquant")
    fun describe(): String = if (!isMultipart) text else buildJsonObject {
        multipart.fields.forEach { (k, v) -> put(k, v) }
        multipart.files.forEach { (k, f) -> put(k, "${f.first} (${f.second.size} octets)") }
    }.toString()
}

internal fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('='); val v = if ('=' in it) it.substringAfter('=') else ""
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

internal fun parseMultipart(bytes: ByteArray, contentType: String): Multipart {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
        ?: return Multipart(emptyMap(), emptyMap())
    val fields = LinkedHashMap<String, String>(); val files = LinkedHashMap<String, Pair<String, ByteArray>>()
    // ISO-8859-1 maps each byte to one char, so file bytes survive the split unchanged.
    for (chunk in String(bytes, Charsets.ISO_8859_1).split("--$boundary").drop(1)) {
        if (chunk.startsWith("--")) break
        val part = chunk.removePrefix("\r\n")
        val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
        val disposition = part.substring(0, headerEnd).lines().firstOrNull { it.startsWith("content-disposition", true) } ?: continue
        val name = Regex("(?<![A-Za-z])name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
        val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        val raw = part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (filename != null) files[name] = filename to raw else fields[name] = String(raw, Charsets.UTF_8)
    }
    return Multipart(fields, files)
}

private fun strs(l: Collection<String>) = JsonArray(l.map { JsonPrimitive(it) })
private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

private val STATUS = mapOf(
    1001 to ("Appel" to "#E53935"), 1003 to ("Présence" to "#43A047"), 1004 to ("Renfort" to "#FF8A00"),
    1005 to ("Renfort sans appel" to "#FF8A00"), 1006 to ("Présence sans appel" to "#43A047"), 1007 to ("Fugue" to "#8E24AA"),
    1008 to ("Incendie" to "#B71C1C"), 1009 to ("Mouvement" to "#FDD835"), 1010 to ("Porte ouverte" to "#074987"),
    1011 to ("Cri" to "#D81B60"), 1012 to ("Mise aux toilettes" to "#00897B"))
private val ALERT_ENTITY = mapOf(1008 to "fire", 1009 to "motion", 1010 to "door", 1011 to "scream")
private val STAFF_COLOR = mapOf("available" to "#43A047", "unavailable" to "#9E9E9E", "presence_tech" to "#1E88E5",
    "presence_call" to "#E53935", "presence_nocall" to "#FF8A00", "presence_backup" to "#E53935")
private val BUTTON_ICON = mapOf("maintenance" to "tool", "absence" to "user_round_x", "light" to "lightbulb", "phonecall" to "phone_call",
    "handling" to "hand_heart", "night" to "circle_minus", "disturb" to "circle_minus", "heater" to "thermometer", "heating" to "thermometer",
    "enactment" to "check", "backup" to "bell", "window" to "square", "roadmap" to "clipboard_list", "door" to "door_closed",
    "presence" to "house", "resident" to "user")

class StubServer(private val seed: JsonObject = defaultSeed(), private val clock: Clock = Clock.systemDefaultZone()) {
    constructor(dataFile: File) : this(Json.parseToJsonElement(dataFile.readText()).jsonObj())

    /** Live state; read it through its synchronized accessors. Replaced by [reset]. */
    var state = StubState(seed, clock)
        private set
    private var server: HttpServer? = null
    private var threads: ExecutorService? = null
    val port: Int get() = server?.address?.port ?: error("StubServer not started")
    val mobileBaseUrl: String get() = "http://127.0.0.1:$port/api"
    val tabletBaseUrl: String get() = "http://127.0.0.1:$port/api"

    fun start(port: Int = 0): StubServer {
        System.setProperty("java.awt.headless", "true")
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            executor = pool
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
        threads = pool
        return this
    }

    fun stop() { server?.stop(0); threads?.shutdownNow(); server = null }

    /** Back to the seed: forgets presences, validations, uploads, recorded requests... */
    fun reset() { synchronized(state) { state = StubState(seed, clock) } }

    companion object {
        fun defaultSeed(): JsonObject = Json.parseToJsonElement(
            StubServer::class.java.getResource("/stub-data.json")!!.readText()).jsonObj()
        fun fromJson(text: String) = StubServer(Json.parseToJsonElement(text).jsonObj())
    }

    // ================================================================ HTTP plumbing

    private fun handle(ex: HttpExchange) {
        val st = state
        val req = Req(ex.requestMethod.uppercase(), ex.requestURI.path, parseQuery(ex.requestURI.rawQuery),
            ex.requestBody.readBytes(), ex.requestHeaders.getFirst("Content-Type") ?: "")
        val reply = synchronized(st) {
            val r = try { Handlers(st, mobileBaseUrl).route(req) }
                catch (e: HttpError) { errorReply(e.status, e.message) }
                catch (e: Exception) { errorReply(500, e.toString()) }
            st.record(RecordedRequest(req.method, req.path.removePrefix("/api"), req.query, req.describe(), r.status))
            r
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) }
    }

    private fun errorReply(status: Int, message: String) = Reply(status, buildJsonObject {
        put("statusCode", status)
        put("error", when (status) { 400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "Not Found"; 409 -> "Conflict"; else -> "Error" })
        put("message", message)
    }.toString().toByteArray())
}

private fun JsonElement.jsonObj() = this as? JsonObject ?: error("stub data must be a JSON object")

/** Every route; one instance per request, run while holding the state's lock. */
private class Handlers(val st: StubState, val base: String) {
    fun ok(e: JsonElement) = Reply(200, e.toString().toByteArray())

    fun route(r: Req): Reply {
        val seg = r.path.split('/').filter { it.isNotEmpty() }
        if (seg.firstOrNull() != "api") throw HttpError(404, "Route inconnue : ${r.path}")
        val area = seg.getOrNull(1); val name = seg.getOrNull(2) ?: ""; val id = seg.getOrNull(3); val m = r.method
        return when {
            area == "nfc" && m == "POST" -> nfc(r)
            area == "tab" -> tab(m, name, id, r)
            area == "mob" && name == "smartphones" && m == "POST" -> ok(credentials(r, tablets = false))
            area == "mob" && name == "img" && m == "GET" -> image(r)
            area == "mob" && name == "conditions" && m == "GET" ->
                ok(st.conditions[(id ?: "").uppercase()] ?: throw HttpError(404, "Conditions inconnues pour la langue $id"))
            area == "mob" -> mob(m, name, device(id), seg.getOrNull(4), r)
            else -> throw HttpError(404, "Route inconnue : ${r.path}")
        }
    }

    // ------------------------------------------------------------ lookups (HTTP errors when unknown)
    fun device(uuid: String?) = st.devices[uuid ?: ""] ?: throw HttpError(404, "Appareil inconnu : $uuid")
    fun checkClient(d: Device, clientNumber: String?) {
        if (!clientNumber.isNullOrBlank() && clientNumber != d.clientNumber)
            throw HttpError(403, "Le numéro client $clientNumber ne correspond pas à l'appareil ${d.uuid}")
    }
    fun staff(d: Device, code: String?) = st.staffOf(d.clientNumber, code ?: "") ?: throw HttpError(404, "Code personnel inconnu : $code")
    fun user(d: Device) = st.userOf(d) ?: throw HttpError(404, "Aucun collaborateur n'est associé à l'appareil ${d.uuid}")
    fun room(d: Device, number: String?) = st.roomOf(d.clientNumber, number ?: "") ?: throw HttpError(404, "Chambre inconnue : $number")
    fun resident(d: Device, id: String?) = st.residents.firstOrNull { it.clientNumber == d.clientNumber && it.id == id }
        ?: throw HttpError(404, "Résident inconnu : $id")
    /** "number" is a room number or a resident id. */
    fun roomOrResident(d: Device, number: String?): Pair<Room, Resident?> =
        st.roomOf(d.clientNumber, number ?: "")?.let { it to null } ?: resident(d, number).let { room(d, it.room) to it }
    fun est(d: Device) = st.establishments.getValue(d.clientNumber)
    fun imgUrl(d: Device, kind: String, name: String) = "$base/mob/img?uuid=${enc(d.uuid)}&f=$kind&i=${enc(name)}"

    // ------------------------------------------------------------ renderers (keys as the app's models)
    fun staffStatus(s: Staff): String {
        val p = st.presences[s.code]
        val room = p?.let { st.roomOf(s.clientNumber, it.room) }
        return when {
            room != null && s.code in room.backups -> "presence_backup"
            room != null && s.role.equals("Maintenance", true) -> "presence_tech"
            room != null && st.calls.any { it.clientNumber == room.clientNumber && it.room == room.number } -> "presence_call"
            room != null -> "presence_nocall"
            st.loggedDevice(s.code, s.clientNumber) != null -> "available"
            else -> "unavailable"
        }
    }

    /** TabletCollaboratorResponse / TabletPresenceResponse. */
    fun tabCollaborator(s: Staff, d: Device) = buildJsonObject {
        put("_id", s.id); put("code", s.code); put("status", staffStatus(s)); put("sexe", s.sexe); put("nom", s.nom)
        put("role", s.role); put("photo", imgUrl(d, "collab", s.photo)); put("clientNumber", s.clientNumber)
    }

    /** Collaborator (team lists). */
    fun collaborator(s: Staff, d: Device) = buildJsonObject {
        val status = staffStatus(s)
        put("_id", s.id); put("personnelCode", s.code); put("clientNumber", s.clientNumber)
        put("personnel_list", s.services.joinToString(", ")); put("service", s.services.firstOrNull() ?: "")
        put("username", s.nom); put("fonction", s.role); put("sexe", s.sexe); put("extension", s.extension)
        put("url_photo", imgUrl(d, "collab", s.photo)); put("status", status); put("statusColor", STAFF_COLOR[status] ?: "#7E57C2")
    }

    /** User: decoded strictly, so exactly the model's keys. */
    fun user(s: Staff, d: Device) = buildJsonObject {
        val logged = st.loggedDevice(s.code, s.clientNumber)
        val careAllowed = "roadmap" !in s.denied
        val techManage = s.role.equals("Maintenance", true) || s.modification
        fun actions(see: Boolean, manage: Boolean) = buildJsonObject {
            put("see", see); put("create", see); put("modify", manage); put("close", see); put("delete", manage)
        }
        put("_id", s.id); put("deviceId", d.uuid); put("status", staffStatus(s)); put("sexe", s.sexe); put("code", s.code)
        put("email", s.email); put("nom", s.nom); put("role", s.role); put("tts", s.locale)
        put("disconnect_time", 480); put("duree", logged?.loginAt?.let { ((st.now() - it) / 60_000).toInt() } ?: 0)
        put("photo", imgUrl(d, "collab", s.photo)); put("clientNumber", s.clientNumber); put("gsm", s.gsm); put("numreg", s.numreg)
        put("phoneCountry", "+32")
        put("mobile", buildJsonObject { put("text", s.locale); put("size", s.fontSize) })
        put("login_date", logged?.loginAt?.let { st.fr(it) } ?: "")
        put("notifications", buildJsonObject {
            listOf("call_lv_1", "call_lv_2", "call_lv_3", "login", "login_collab", "logout", "logout_collab", "treatment",
                "treatment_collab", "closure", "closure_collab", "presence", "reinforcement", "door", "door_sensitive")
                .forEach { put(it, !(it.endsWith("_collab") && s.services.isEmpty())) }
        })
        put("careTaskActions", actions(careAllowed, careAllowed && s.modification))
        put("techTaskActions", actions(true, techManage))
        put("noService", s.services.isEmpty()); put("locale", s.locale); put("smartphoneName", d.name)
    }

    fun statusInfo(end: Boolean, type: String, date: String, repetition: Int) = buildJsonObject {
        put("end", end); put("type", type); put("date", date); put("repetition", repetition)
    }

    fun categoryCounts(cats: List<String>) = buildJsonObject { (1..5).forEach { c -> put("$c", cats.count { it == "$c" }) } }

    /** Resident: decoded strictly by GET /mob/resident, so exactly the model's keys. */
    fun residentJson(r: Resident, d: Device) = buildJsonObject {
        val open = st.openCares(r)
        put("_id", r.id); put("clientNumber", r.clientNumber); put("status", r.status); put("photo", r.photo.ifBlank { null })
        put("photoUrl", imgUrl(d, "resid", r.photo)); put("sex", r.sex); put("firstname", r.firstname); put("lastname", r.lastname)
        put("sensitive", r.sensitive); put("bed", r.bed); put("room", r.room); put("service", r.service); put("numreg", r.numreg)
        put("date", r.date); put("dateFr", st.fr(r.date, "dd/MM/yyyy"))
        put("endStatus", if (r.status == "absent") statusInfo(false, "absent", r.statusSince?.let { st.fr(it) } ?: "", 0)
                         else statusInfo(r.status == "disabled", "1", "0", 1))
        put("sensitiveStatus", r.sensitiveStatus ?: statusInfo(!r.sensitive, "1", "0", 1))
        put("careList", categoryCounts(open.map { it.category }))
        put("techList", categoryCounts(st.openTechs(r.clientNumber, r.room).map { it.category }))
        put("expired", open.any { st.isPast(it) })
    }

    fun careJson(c: Care) = buildJsonObject {
        val due = st.dueAt(c); val end = due + c.window * 60_000L; val now = st.now(); val past = now > end
        put("_id", c.id); put("clientNumber", c.clientNumber); put("date", due); put("dateFr", st.fr(due, "dd/MM/yyyy"))
        put("repetition", c.seed.o("repetition") ?: buildJsonObject {
            put("type", "daily"); put("occurrence", 1); put("days", JsonArray(emptyList())); put("month", "")
            put("end", buildJsonObject { put("type", "never"); put("date", ""); put("repetition", 0) })
        })
        put("time", c.time)
        put("delay", buildJsonObject {
            put("dateStart", due); put("dateEnd", end); put("time", st.fr(end, "HH:mm"))
            put("delay", "${(if (past) now - end else maxOf(0, due - now)) / 60_000} min."); put("newHour", "")
            put("nextDay", false); put("isPast", past)
        })
        put("resident", strs(listOf(c.residentId))); put("careType", c.seed.s("careType", "2")); put("action", c.action)
        put("quantity", c.seed.s("quantity")); put("inamiCode", c.seed.s("inamiCode")); put("personInCharge", strs(c.seed.sl("personInCharge")))
        put("closedBy", c.closedBy); put("photo", c.photo); put("idCaresPlanning", c.seed.s("idCaresPlanning")); put("idcare", c.seed.s("idcare"))
        c.seed.s("description").takeIf { it.isNotEmpty() }?.let { put("description", it) }
        c.seed.s("duration").takeIf { it.isNotEmpty() }?.let { put("duration", it) }
        put("isCompleted", c.closure != null)
    }

    fun techJson(t: Tech, room: Room?) = buildJsonObject {
        put("_id", t.id); put("clientNumber", t.clientNumber); put("insertionDate", t.createdAt); put("insertionDateFr", st.fr(t.createdAt))
        put("creationDate", t.createdAt); put("creationDateFr", st.fr(t.createdAt)); put("creationCollab", t.seed.s("creationCollab"))
        put("creationDuration", (st.now() - t.createdAt) / 60_000); put("localType", "Chambre"); put("local", t.room)
        put("localService", room?.service ?: ""); put("category", t.category); put("priority", t.seed.s("priority", "1"))
        put("priorityColor", when (t.seed.s("priority", "1")) { "3" -> "#E53935"; "2" -> "#FF8A00"; else -> "#43A047" })
        put("description", t.description); put("personInCharge", strs(t.seed.sl("personInCharge")))
        put("comment", t.commentType); put("photo", t.photoType)
    }

    fun callEntity(r: Resident, d: Device) = buildJsonObject {
        put("_id", r.id); put("name", r.name); put("url_photo", imgUrl(d, "resid", r.photo)); put("type", "resident")
    }

    /** One CallApiItem for a room, from its call, presences and backups; null when the room is quiet. */
    fun callItem(room: Room, d: Device): JsonObject? {
        val call = st.calls.firstOrNull { it.clientNumber == room.clientNumber && it.room == room.number }
        val present = st.presentIn(room)
        val code = when {
            call != null && call.statusCode == 1001 -> if (room.backups.isNotEmpty()) 1004 else if (present.isNotEmpty()) 1003 else 1001
            call != null -> call.statusCode
            room.backups.isNotEmpty() -> 1005
            present.isNotEmpty() -> 1006
            else -> return null
        }
        val start = call?.startedAt ?: (present.map { it.since } + room.backups.values).min()
        val minutes = (st.now() - start) / 60_000
        val (statusName, statusColor) = STATUS[code] ?: ("Appel" to "#E53935")
        val entities = when {
            call != null && call.statusCode in ALERT_ENTITY ->
                listOf(buildJsonObject { put("name", "$statusName chambre ${room.number}"); put("url_photo", ""); put("type", ALERT_ENTITY[call.statusCode]) })
            call != null && call.residents.isNotEmpty() -> call.residents.mapNotNull { id -> st.residents.firstOrNull { it.id == id } }.map { callEntity(it, d) }
            else -> st.residentsIn(room).filter { it.status != "disabled" }.map { callEntity(it, d) }
        }
        val names = { codes: Collection<String> -> strs(codes.mapNotNull { st.staffOf(room.clientNumber, it)?.nom }) }
        return buildJsonObject {
            put("statut_name", statusName); put("statut_color", statusColor); put("status_code", code)
            put("presence", names(present.map { it.code })); put("presenceTime", JsonArray(present.map { JsonPrimitive(it.since) }))
            put("time", st.hhmm(start)); put("delay", "$minutes min.")
            put("delay_color", if (minutes < 5) "#43A047" else if (minutes < 15) "#FF8A00" else "#E53935")
            put("number", room.number); put("typelocal", "Chambre"); put("typelocal_code", 1); put("emplacement", room.location)
            put("service", room.service); put("list_collab", names(call?.readBy ?: emptySet()))
            put("pesName", room.handledBy?.let { st.staffOf(room.clientNumber, it)?.nom } ?: "")
            put("pesDate", room.handledAt?.let { st.hhmm(it) } ?: "")
            put("residents", JsonArray(entities)); put("sensitive", st.residentsIn(room).any { it.sensitive })
        }
    }

    fun phoneOptions(room: Room, resident: Resident?): List<Pair<String, String>> = buildList {
        add("intercom" to room.extension)
        resident?.phone?.let { add("resident" to it) }
        st.establishments[room.clientNumber]?.services?.get(room.service)?.takeIf { it.isNotBlank() }?.let { add("service" to it) }
    }.filter { it.second.isNotBlank() }

    /** The room's action buttons, computed from its state, for [staff] (if given) and [resident] (if given). */
    fun buttons(room: Room, staff: Staff?, resident: Resident?): JsonArray {
        val inRoom = st.residentsIn(room)
        val targets = resident?.let { listOf(it) } ?: inRoom
        return JsonArray(st.buttons.map { cfg ->
            val id = cfg.s("id")
            var message = room.unavailable[id]
                ?: staff?.takeIf { id in it.denied }?.let { "Action non autorisée pour le rôle ${it.role}." }
                ?: if (id in setOf("roadmap", "enactment", "absence") && targets.isEmpty()) "Aucun résident dans la chambre ${room.number}." else null
            if (message == null && id == "absence" && targets.isNotEmpty() && targets.all { it.status == "disabled" }) message = "Résident désactivé."
            val count = when (id) {
                "presence" -> st.presentIn(room).size
                "backup" -> room.backups.size
                "handling" -> room.handlingCount
                "roadmap" -> targets.sumOf { st.openCares(it).size }
                "maintenance" -> st.openTechs(room.clientNumber, room.number).size
                "absence" -> targets.count { it.status == "absent" }
                "light" -> if (room.lightOn) 1 else 0
                "door" -> if (room.doorOpen) 1 else 0
                "phonecall" -> phoneOptions(room, resident).size
                else -> 0
            }
            val label = when {
                id == "absence" && resident?.status == "absent" -> "Retour"
                else -> cfg.s("label", id)
            }
            buildJsonObject {
                put("id", id); put("icon", BUTTON_ICON[id] ?: "circle_help"); put("label", label)
                put("activeColor", cfg.s("color", "#074987")); put("disabled", message != null); put("count", count)
                put("messageDisabled", message ?: "")
            }
        })
    }

    // ------------------------------------------------------------ /tab/* and device logins
    fun credentials(r: Req, tablets: Boolean): JsonArray {
        val cn = r.need("clientNumber"); val pw = r.field("passwordetablissement") ?: ""
        val e = st.establishments[cn]
        if (e == null || e.password != pw) throw HttpError(401, "Numéro client ou mot de passe incorrect")
        return JsonArray(st.devices.values.filter { it.clientNumber == cn && it.isTablet == tablets }.map {
            buildJsonObject { put("uuid", it.uuid); put("name", it.name) }
        })
    }

    fun tab(m: String, name: String, uuid: String?, r: Req): Reply {
        if (name == "tablets" && m == "POST") return ok(credentials(r, tablets = true))
        val t = device(uuid).takeIf { it.isTablet } ?: throw HttpError(404, "Tablette inconnue : $uuid")
        checkClient(t, r.query["clientNumber"])
        val room = room(t, t.room)
        return when ("$m $name") {
            "GET buttonlist" -> ok(buttons(room, r.query["code"]?.let { staff(t, it) },
                r.query["resident"]?.let { id -> resident(t, id).also { if (it.room != room.number) throw HttpError(404, "Le résident $id n'est pas dans la chambre ${room.number}") } }))
            "POST login" -> {
                val s = st.staffOf(t.clientNumber, r.need("code"))
                ok(buildJsonObject {
                    put("success", s != null); put("isPresent", s != null && st.togglePresence(room, s.code))
                })
            }
            "POST authorization" -> {
                val s = st.staffOf(t.clientNumber, r.need("code"))
                val authorized = s != null && (!st.authorizationRequiresPresence || st.presences[s.code]?.room == room.number)
                ok(buildJsonObject { put("authorized", authorized); put("collaborator", s?.let { tabCollaborator(it, t) } ?: JsonNull) })
            }
            "GET presences" -> ok(JsonArray(st.presentIn(room).map { tabCollaborator(st.staffOf(t.clientNumber, it.code)!!, t) }))
            "GET residentbylocal" -> ok(JsonArray(st.residentsIn(room).map {
                buildJsonObject { put("type", "resident"); put("_id", it.id); put("status", it.status); put("name", it.name); put("url_photo", imgUrl(t, "resid", it.photo)) }
            }))
            "POST collaborator" -> ok(tabCollaborator(staff(t, r.need("code")), t))
            else -> throw HttpError(404, "Route inconnue : ${r.path}")
        }
    }

    // ------------------------------------------------------------ /nfc
    fun nfc(r: Req): Reply {
        val d = device(r.need("uuid"))
        val nfcId = r.field("nfcId").orEmpty(); val data = r.field("nfcData").orEmpty().trim()
        val tag = st.nfcTags.firstOrNull { it.s("nfcId").equals(nfcId, true) && nfcId.isNotBlank() }
            ?: st.nfcTags.firstOrNull { data.isNotBlank() && it.s("nfcId").equals(data, true) }
        fun answer(type: String, number: String, redirect: Boolean) =
            ok(buildJsonObject { put("type", type); put("number", number); put("redirect", redirect) })
        return when (tag?.s("type")) {
            "login" -> st.staffOf(d.clientNumber, tag.s("code"))?.let { answer("login", it.code, true) } ?: answer("error", "", false)
            "logout" -> answer("logout", d.loggedCode ?: "", true)
            "presence" -> {
                val room = st.roomOf(d.clientNumber, tag.s("room")); val u = st.userOf(d)
                if (room == null || u == null) answer("error", "", false)
                else { st.togglePresence(room, u.code); answer("presence", room.number, false) }
            }
            else -> answer("error", "", false)
        }
    }

    // ------------------------------------------------------------ /mob/*
    fun mob(m: String, name: String, d: Device, extra: String?, r: Req): Reply {
        checkClient(d, r.query["clientNumber"])
        val e = est(d)
        fun done(vararg pairs: Pair<String, Any?>) = ok(buildJsonObject {
            put("success", true)
            pairs.forEach { (k, v) -> when (v) { is Number -> put(k, v); is Boolean -> put(k, v); is JsonElement -> put(k, v); else -> put(k, v?.toString()) } }
        })
        return when ("$m $name") {
            "POST logcollab" -> {
                val s = staff(d, r.need("code"))
                st.devices.values.filter { it.loggedCode == s.code && it.clientNumber == s.clientNumber }.forEach { it.loggedCode = null }
                d.loggedCode = s.code; d.loginAt = st.now()
                d.battery = r.field("battery")?.toIntOrNull(); d.charging = r.field("charging")?.toBooleanStrictOrNull()
                st.event(d.clientNumber, "login", "${s.nom} s'est connecté(e) sur ${d.name}")
                ok(user(s, d))
            }
            "POST delogcollab" -> {
                val logged = d.loggedCode ?: throw HttpError(409, "Aucun collaborateur connecté sur ${d.name}")
                val code = r.field("code").orEmpty()
                if (code.isNotBlank() && code != logged) throw HttpError(409, "Le code $code n'est pas connecté sur ${d.name}")
                d.loggedCode = null; d.loginAt = null
                st.event(d.clientNumber, "logout", "${st.staffOf(d.clientNumber, logged)?.nom ?: logged} s'est déconnecté(e) de ${d.name}")
                done("code" to logged)
            }
            "GET connected" -> ok(buildJsonObject { put("connected", d.loggedCode != null) })
            "POST status" -> {
                d.battery = r.need("battery").toIntOrNull() ?: throw HttpError(400, "battery doit être un entier")
                d.charging = r.field("charging")?.toBooleanStrictOrNull()
                done("battery" to d.battery, "charging" to d.charging)
            }
            "GET col-present-service", "GET col-present", "GET col-standby" -> {
                val u = user(d)
                val others = st.staff.filter { it.clientNumber == d.clientNumber && it.code != u.code }
                ok(JsonArray(others.filter { s ->
                    val logged = st.loggedDevice(s.code, s.clientNumber) != null
                    val shared = s.services.any { it in u.services }
                    when (name) { "col-standby" -> !logged; "col-present-service" -> logged && shared; else -> logged && !shared }
                }.map { collaborator(it, d) }))
            }
            "GET services" -> {
                val u = user(d)
                ok(JsonArray(e.services.keys.map { sv ->
                    buildJsonObject { put("name", sv); put("count", st.residents.count { it.clientNumber == e.clientNumber && it.service == sv }); put("in", sv in u.services) }
                }))
            }
            "POST services" -> {
                val s = staff(d, r.need("code")); checkClient(d, r.field("clientNumber"))
                val names = when (val el = r.json["service"] ?: throw HttpError(400, "Champ « service » manquant")) {
                    is JsonArray -> el.mapNotNull { x -> (x as? JsonPrimitive)?.contentOrNull ?: (x as? JsonObject)?.takeIf { it.b("in", true) }?.s("name") }
                    is JsonObject -> listOfNotNull(el.s("name").takeIf { el.b("in", true) })
                    is JsonPrimitive -> listOfNotNull(el.contentOrNull)
                }
                val unknown = names.filter { it !in e.services }
                if (unknown.isNotEmpty()) throw HttpError(400, "Services inconnus : ${unknown.joinToString()}")
                s.services.clear(); s.services.addAll(names.distinct())
                done("services" to strs(s.services))
            }
            "POST calls" -> {
                val s = staff(d, r.need("code"))
                val hour = st.zoned(st.now()).hour
                val night = if (e.nightFrom > e.nightTo) hour >= e.nightFrom || hour < e.nightTo else hour in e.nightFrom until e.nightTo
                val rooms = st.rooms.filter { it.clientNumber == e.clientNumber && (s.services.isEmpty() || it.service in s.services) }
                ok(buildJsonObject { put("night_mode", night); put("calls", JsonArray(rooms.mapNotNull { callItem(it, d) })) })
            }
            "POST lectureencours" -> {
                val s = staff(d, r.need("code"))
                val read = (r.json.o("appelEnCours")?.ol("calls") ?: emptyList()).mapNotNull { c ->
                    st.calls.firstOrNull { it.clientNumber == d.clientNumber && it.room == c.s("number") }?.also { it.readBy += s.code }
                }
                done("read" to read.size)
            }
            "POST actionactage" -> {
                val s = staff(d, r.need("code"))
                val (room, _) = roomOrResident(d, r.need("number"))
                val soin = r.need("soin")
                val act = buildJsonObject {
                    put("id", st.nextId("act")); put("code", s.code); put("by", s.nom); put("room", room.number); put("at", st.now())
                    r.json.forEach { (k, v) -> if (k != "code") put(k, v) }
                }
                st.actsDone += act
                val closed = st.calls.removeAll { it.clientNumber == d.clientNumber && it.room == room.number }
                st.event(d.clientNumber, "treatment", "${s.nom} : $soin en chambre ${room.number}")
                done("id" to act.s("id"), "closedCall" to closed)
            }
            "POST enactment" -> {
                val s = staff(d, r.need("code")); roomOrResident(d, r.need("number"))
                if ("enactment" in s.denied) throw HttpError(403, "Actage non autorisé pour le rôle ${s.role}")
                ok(JsonArray(st.acts))
            }
            "POST handling" -> {
                val s = staff(d, r.need("code")); val (room, _) = roomOrResident(d, r.need("number"))
                room.handlingCount++; room.handledBy = s.code; room.handledAt = st.now()
                st.event(d.clientNumber, "treatment", "${s.nom} prend en charge la chambre ${room.number}")
                done("count" to room.handlingCount)
            }
            "POST backup" -> {
                val room = room(d, r.need("room"))
                val who = st.userOf(d)?.code ?: d.uuid
                room.backups.putIfAbsent(who, st.now())
                st.event(d.clientNumber, "reinforcement", "Renfort demandé en chambre ${room.number}")
                done("count" to room.backups.size)
            }
            "POST light" -> room(d, r.need("room")).let { it.lightOn = !it.lightOn; done("light" to it.lightOn) }
            "POST door" -> room(d, r.need("room")).let { it.doorOpen = !it.doorOpen; done("open" to it.doorOpen) }
            "POST absence" -> {
                val res = resident(d, r.need("id"))
                if (res.status == "disabled") throw HttpError(409, "Le résident ${res.name} est désactivé")
                val absent = r.need("absence").toBooleanStrictOrNull() ?: throw HttpError(400, "absence doit être un booléen")
                res.status = if (absent) "absent" else "enabled"; res.statusSince = st.now()
                st.event(d.clientNumber, "absence", "${res.name} est ${if (absent) "absent(e)" else "de retour"}")
                done("status" to res.status)
            }
            "POST phonecall" -> {
                val res = r.field("residentId")?.takeIf { it.isNotBlank() }?.let { resident(d, it) }
                val room = room(d, r.field("room")?.takeIf { it.isNotBlank() } ?: res?.room)
                ok(JsonArray(phoneOptions(room, res).map { (t, x) -> buildJsonObject { put("type", t); put("extension", x) } }))
            }
            "GET presence" -> {
                val u = user(d); val room = room(d, r.query["roomNumber"])
                ok(buildJsonObject { put("presence", st.presences[u.code]?.room == room.number) })
            }
            "GET modcollabright" -> ok(buildJsonObject { put("modification", user(d).modification) })
            "POST modcollab" -> {
                val s = staff(d, r.need("code"))
                r.field("sexe")?.let { s.sexe = it }; r.field("nom")?.takeIf { it.isNotBlank() }?.let { s.nom = it }
                r.field("email")?.let { s.email = it }; r.field("text")?.takeIf { it.isNotBlank() }?.let { s.locale = it }
                r.field("size")?.let { s.fontSize = it.toFloatOrNull() ?: throw HttpError(400, "size doit être un nombre") }
                done("nom" to s.nom)
            }
            "POST modcollabphoto", "POST actagephoto", "POST photocare", "POST phototech" -> {
                val (fileName, bytes) = r.multipart.files["file"] ?: throw HttpError(400, "Fichier « file » manquant")
                if (bytes.isEmpty()) throw HttpError(400, "Fichier vide")
                val owner = if (name == "modcollabphoto")
                    (st.userOf(d) ?: st.staff.firstOrNull { it.clientNumber == d.clientNumber && it.nom == r.multipart.fields["nom"] }
                        ?: throw HttpError(404, "Collaborateur introuvable pour ${d.uuid}")) else null
                val kind = name.removeSuffix("photo").ifEmpty { "photo" }
                val ext = fileName.substringAfterLast('.', "").lowercase().takeIf { it.matches(Regex("[a-z0-9]{1,5}")) } ?: sniffExt(bytes)
                val stored = "${st.nextId(kind)}.$ext"
                st.uploads[stored] = Upload(stored, bytes, kind, d.uuid)
                owner?.photo = stored
                ok(buildJsonObject { put("photo", stored); put("url", imgUrl(d, kind, stored)) })
            }
            "POST wavecare", "POST wavetech", "POST transcription" -> {
                val audio = decodeAudio(r.multipart.fields["audio_file"] ?: r.field("audio_file"))
                val info = describeAudio(audio)
                if (name == "transcription") return Reply(200, "Transcription : $info".toByteArray(), "text/plain; charset=utf-8")
                val number = r.multipart.fields["number"].orEmpty()
                val stored = "${st.nextId(name)}.wav"
                st.uploads[stored] = Upload(stored, audio, name, d.uuid)
                val what = if (name == "wavecare") "Soin" else "Maintenance"
                ok(buildJsonObject {
                    put("text", "$what${if (number.isNotBlank()) " chambre $number" else ""} : note vocale de $info")
                    put("audio", stored)
                })
            }
            "POST textcareai" -> Reply(200, toneWav(r.need("text")), "audio/wav")
            "GET soinsplan" -> {
                val id = r.query["id"]?.takeIf { it.isNotBlank() }
                val number = r.query["roomNumber"]?.takeIf { it.isNotBlank() }
                val targets = when {
                    id != null -> listOf(resident(d, id))
                    number != null -> st.residentsIn(room(d, number))
                    else -> throw HttpError(400, "roomNumber ou id requis")
                }
                val techsGiven = HashSet<String>()
                ok(JsonArray(targets.map { res ->
                    val room = st.roomOf(res.clientNumber, res.room)
                    val techs = if (techsGiven.add(res.room)) st.openTechs(res.clientNumber, res.room) else emptyList()
                    buildJsonObject {
                        put("clientNumber", res.clientNumber); put("_id", res.id); put("name", res.name); put("sex", res.sex)
                        put("room", res.room); put("service", res.service); put("photo", res.photo)
                        put("careList", JsonArray(st.openCares(res).map { careJson(it) }))
                        put("techList", JsonArray(techs.map { techJson(it, room) }))
                    }
                }))
            }
            "POST validcare" -> {
                val care = st.cares.firstOrNull { it.id == r.need("_id") && it.clientNumber == d.clientNumber }
                    ?: throw HttpError(404, "Soin inconnu : ${r.field("_id")}")
                if (care.closure != null) throw HttpError(409, "Le soin ${care.id} est déjà validé par ${care.closedBy}")
                val s = staff(d, r.need("code"))
                if (care.photo == "3" && r.field("photo").isNullOrBlank()) throw HttpError(400, "Une photo est obligatoire pour ce soin")
                care.closedBy = s.nom; care.closure = closure(r, s)
                st.event(d.clientNumber, "closure", "${s.nom} a validé « ${care.action} »")
                done("_id" to care.id, "closedBy" to s.nom)
            }
            "POST validtech" -> {
                val tech = st.techs.firstOrNull { it.id == r.need("_id") && it.clientNumber == d.clientNumber }
                    ?: throw HttpError(404, "Tâche technique inconnue : ${r.field("_id")}")
                if (tech.closure != null) throw HttpError(409, "La tâche ${tech.id} est déjà clôturée")
                val s = staff(d, r.need("code"))
                if (tech.commentType == "3" && r.field("comment").isNullOrBlank()) throw HttpError(400, "Un commentaire est obligatoire pour cette tâche")
                if (tech.photoType == "3" && r.field("photo").isNullOrBlank()) throw HttpError(400, "Une photo est obligatoire pour cette tâche")
                tech.closure = closure(r, s)
                st.event(d.clientNumber, "closure", "${s.nom} a clôturé « ${tech.description} »")
                done("_id" to tech.id)
            }
            "GET residents", "GET residentsbycare" -> ok(JsonArray(st.residents.filter { res ->
                res.clientNumber == d.clientNumber && res.status != "disabled" &&
                    (name == "residents" || st.openCares(res).isNotEmpty() || st.openTechs(res.clientNumber, res.room).isNotEmpty())
            }.map { residentJson(it, d) }))
            "GET resident" -> ok(residentJson(resident(d, extra), d))
            "GET residentbylocal" -> ok(JsonArray(st.residentsIn(room(d, r.query["roomNumber"])).filter { it.status != "disabled" }.map { callEntity(it, d) }))
            "GET buttonlist" -> {
                val (room, res) = roomOrResident(d, extra)
                ok(buttons(room, st.userOf(d), res))
            }
            "GET careai" -> ok(chat(staff(d, r.query["code"]).code))
            "POST careai" -> {
                val s = staff(d, r.need("code")); val question = r.need("message")
                val history = st.chats.getOrPut(s.code) { mutableListOf() }
                if (r.field("new") == "true") history.clear()
                val time = st.fr(st.now(), "HH:mm")
                history += ChatEntry("user", question, time)
                history += ChatEntry("assistant", careAiReply(e, question), time)
                ok(chat(s.code))
            }
            "POST submitissue" -> {
                val id = st.nextId("issue")
                st.issues += buildJsonObject { put("id", id); put("device", d.uuid); put("comment", r.need("comment")); put("at", st.now()) }
                done("id" to id)
            }
            "GET notifications" -> ok(JsonArray(st.events.filter { it.s("clientNumber") == d.clientNumber }.takeLast(50).reversed()))
            else -> throw HttpError(404, "Route inconnue : ${r.path}")
        }
    }

    fun closure(r: Req, s: Staff) = buildJsonObject {
        put("code", s.code); put("by", s.nom); put("at", st.now())
        listOf("comment", "photo", "audio", "idCaresPlanning", "isPast").forEach { k -> r.field(k)?.let { put(k, it) } }
    }

    fun chat(code: String) = JsonArray((st.chats[code] ?: emptyList()).map {
        buildJsonObject { put("role", it.role); put("content", it.content); put("timestamp", it.timestamp) }
    })

    /** The chat reply: what the establishment's data says about the rooms or residents named in the question. */
    fun careAiReply(e: Establishment, question: String): String {
        val q = question.trim()
        val rooms = st.rooms.filter { it.clientNumber == e.clientNumber && Regex("(?<![\\w])${Regex.escape(it.number)}(?![\\w])").containsMatchIn(q) }
        val named = st.residents.filter { it.clientNumber == e.clientNumber && (q.contains(it.lastname, true) || q.contains(it.firstname, true)) }
        val targets = (rooms.flatMap { st.residentsIn(it) } + named).distinct()
        val words = q.split(Regex("\\s+")).count { it.isNotBlank() }
        if (targets.isEmpty()) return "Vous demandez : « $q » ($words mots). Je ne trouve ni chambre ni résident correspondant dans ${e.name} ; " +
            "précisez un numéro de chambre ou un nom."
        return "Vous demandez : « $q ».\n" + targets.joinToString("\n") { res ->
            val open = st.openCares(res)
            val state = when (res.status) { "absent" -> "absent(e)"; "disabled" -> "désactivé(e)"; else -> "présent(e)" }
            "${res.name}, chambre ${res.room} ($state) : " + if (open.isEmpty()) "aucun soin en attente." else
                "${open.size} soin(s) en attente : " + open.joinToString { "${it.action} à ${it.time}${if (st.isPast(it)) " (en retard)" else ""}" } + "."
        }
    }

    fun image(r: Req): Reply {
        r.query["uuid"]?.let { device(it) }
        val name = r.query["i"]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "Paramètre i manquant")
        st.uploads[name]?.let { return Reply(200, it.bytes, mimeOf(it.bytes)) }
        if (name !in st.seededPhotos) throw HttpError(404, "Image inconnue : $name")
        return Reply(200, placeholderPng(name), "image/png")
    }
}

// ================================================================ media helpers

private fun sniffExt(b: ByteArray) = when {
    b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "png"
    b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "jpg"
    b.size > 12 && String(b, 0, 4, Charsets.ISO_8859_1) == "RIFF" -> "wav"
    else -> "bin"
}

private fun mimeOf(b: ByteArray) = when (sniffExt(b)) {
    "png" -> "image/png"; "jpg" -> "image/jpeg"; "wav" -> "audio/wav"; else -> "application/octet-stream"
}

/** A plain 96x96 PNG whose colours come from the name, for seeded photos that have no upload. */
private fun placeholderPng(name: String): ByteArray {
    val h = name.hashCode()
    val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(Color.HSBtoRGB((h and 0xFFFF) / 65535f, 0.45f, 0.85f)); g.fillRect(0, 0, 96, 96)
    g.color = Color(Color.HSBtoRGB(((h ushr 16) and 0xFFFF) / 65535f, 0.6f, 0.55f)); g.fillOval(24, 12, 48, 48); g.fillOval(8, 64, 80, 64)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

private fun decodeAudio(b64: String?): ByteArray {
    if (b64.isNullOrBlank()) throw HttpError(400, "Champ « audio_file » manquant")
    val bytes = runCatching { Base64.getMimeDecoder().decode(b64.trim()) }.getOrElse { throw HttpError(400, "audio_file n'est pas du base64 valide") }
    if (bytes.isEmpty()) throw HttpError(400, "audio_file est vide")
    return bytes
}

/** "2,4 s (76 800 octets, 16000 Hz mono, niveau -18 dBFS)", from the WAV header and samples. */
internal fun describeAudio(b: ByteArray): String {
    val fmt = { v: Double -> String.format(Locale.FRANCE, "%.1f", v) }
    val size = String.format(Locale.FRANCE, "%,d", b.size).replace('\u202f', ' ').replace('\u00a0', ' ')
    val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    if (b.size < 12 || String(b, 0, 4, Charsets.ISO_8859_1) != "RIFF" || String(b, 8, 4, Charsets.ISO_8859_1) != "WAVE")
        return "$size octets (pas un fichier WAV)"
    var pos = 12; var rate = 0; var channels = 0; var bits = 0; var dataAt = -1; var dataLen = 0
    while (pos + 8 <= b.size) {
        val id = String(b, pos, 4, Charsets.ISO_8859_1); val len = buf.getInt(pos + 4).toLong() and 0xFFFFFFFFL
        if (id == "fmt " && pos + 24 <= b.size) { channels = buf.getShort(pos + 10).toInt(); rate = buf.getInt(pos + 12); bits = buf.getShort(pos + 22).toInt() }
        if (id == "data") { dataAt = pos + 8; dataLen = minOf(len, (b.size - dataAt).toLong()).toInt(); break }
        if (len > b.size) break
        pos += 8 + len.toInt() + (len.toInt() and 1)
    }
    if (rate <= 0 || channels <= 0 || bits <= 0 || dataAt < 0) return "$size octets (WAV illisible)"
    val seconds = dataLen.toDouble() / (rate.toLong() * channels * bits / 8)
    var level = ""
    if (bits == 16 && dataLen >= 2) {
        var sum = 0.0; val n = dataLen / 2
        for (k in 0 until n) { val v = buf.getShort(dataAt + 2 * k).toDouble(); sum += v * v }
        val rms = sqrt(sum / n)
        level = if (rms < 33) ", silence" else ", niveau ${Math.round(20 * log10(rms / 32768.0))} dBFS"
    }
    return "${fmt(seconds)} s ($size octets, $rate Hz ${if (channels == 1) "mono" else "$channels canaux"}$level)"
}

/** Text to "speech": a 16 kHz mono WAV, 60 ms per character, one tone per letter and silence for spaces. */
internal fun toneWav(text: String): ByteArray {
    val rate = 16_000; val per = rate * 60 / 1000
    val chars = text.trim()
    val samples = maxOf(chars.length * per, rate / 5)
    val out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    out.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
    for (n in 0 until samples) {
        val c = chars.getOrNull(n / per) ?: ' '
        val freq = if (c.isLetterOrDigit()) 220.0 + (c.lowercaseChar().code % 32) * 20 else 0.0
        out.putShort((if (freq == 0.0) 0.0 else sin(2 * PI * freq * n / rate) * 9000).toInt().toShort())
    }
    return out.array()
}

// ================================================================ main

fun main() {
    val port = System.getProperty("stub.port")?.toIntOrNull() ?: 8080
    val server = (System.getProperty("stub.data")?.let { StubServer(File(it)) } ?: StubServer()).start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Healthcall stub server started (data: ${System.getProperty("stub.data") ?: "stub-data.json"})")
    println("Mobile base URL (GroovitApiClient.BASE_URL): ${server.mobileBaseUrl}")
    println("Tablet base URL (GroovitTabletApiClient.baseUrl): ${server.tabletBaseUrl}")
    Thread.currentThread().join()
}
