/*
 * Models a resident decoded from JSON through kotlinx.serialization, with care and tech counts
 * mapped by custom serializers, and carries it between Android components through a hand-written
 * Parcelable. writeToParcel and CREATOR.createFromParcel read and write the same fields in the
 * same order, so both must change together. computedPhotoUrl depends on the user currently held by
 * UserManager and feeds toEntity. Two list extensions filter residents by a search query and the
 * late-care flag, then sort by room number and first name. The fuzzy variant also tolerates typos.
 */
package com.zalrolin.healthcall.healthcall.data.model

import android.os.Parcel
import android.os.Parcelable
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import kotlinx.parcelize.parcelableCreator
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import com.zalrolin.healthcall.healthcall.utils.extensions.containsFuzzy
import com.zalrolin.healthcall.healthcall.utils.extensions.extractRoomNumbers
import com.zalrolin.healthcall.healthcall.utils.extensions.levenshteinDistance

/**
 * JSON keys differ from property names for id, notifications, techNotifications and careIsLate.
 * careIsLate is the only mutable property; the others are fixed at construction.
 */
@Serializable
data class Resident(
    @SerialName("_id")
    val id: String,
    val clientNumber: String,
    val status: ResidentStatus,
    val photo: String?,
    val photoUrl: String = "https://api.dicebear.com/9.x/notionists/png?seed=John",
    val sex: String,
    val firstname: String,
    val lastname: String,
    val sensitive: Boolean,
    val bed: String?,
    val room: String,
    val service: String,
    val numreg: String? = null,
    val archiveDate: Long? = null,
    val archiveDateFr: String? = null,
    val date: Long? = null,
    val dateFr: String? = null,
    val endStatus: StatusInfo,
    val sensitiveStatus: StatusInfo,
    @SerialName("careList")
    @Serializable(with = CareListSerializer::class)
    val notifications: Map<CareCategory, Int>? = null,
    @SerialName("techList")
    @Serializable(with = TechListSerializer::class)
    val techNotifications: Map<TechCategory, Int>? = null,
    @SerialName("expired")
    var careIsLate: Boolean? = false
) : Parcelable {
    /**
     * True only for ResidentStatus.PRESENT; every other status counts as absent.
     */
    val isPresent get() = status == ResidentStatus.PRESENT

    val fullName: String get() = "$firstname $lastname"

    // Propriété calculée pour construire l'URL correcte
    val computedPhotoUrl: String
        get() {
            if (photo != null && photo.isNotBlank() && (photo.startsWith("http://") || photo.startsWith("https://"))) {
                // Si l'image est déjà une URL complète, on l'utilise telle quelle
                return photo
            }

            // Sinon, construire l'URL complète avec l'ID du device et l'ID de l'entité
            val deviceId = UserManager.user?.deviceId
            // Only a null photo falls back to photoUrl as the i parameter; a blank photo is put
            // into the query as is. The result is read at each access, so it changes when
            // UserManager.user changes.
            return if (deviceId != null) {
                "${GroovitApiClient.BASE_URL}/mob/img?uuid=${deviceId}&f=resid&i=${photo ?: photoUrl}"
            } else {
                // Si pas de deviceId, utiliser l'image par défaut
                photoUrl
            }
        }

    /**
     * Builds the name the same way as fullName. Because the photo comes from computedPhotoUrl, the
     * entity's URL depends on the user logged in at call time.
     */
    fun toEntity(): Entity {
        return Entity(
            id = this.id,
            name = "${this.firstname} ${this.lastname}",
            photoUrl = this.computedPhotoUrl, // Utiliser l'URL calculée
            type = EntityType.RESIDENT,
            roomNumber = this.room
        )
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int =  0

    /**
     * Enums are written by name and read back with valueOf. Renaming a constant therefore makes
     * reading an older parcel throw IllegalArgumentException.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(clientNumber)
        dest.writeString(status.name)
        dest.writeString(photo)
        dest.writeString(photoUrl)
        dest.writeString(sex)
        dest.writeString(firstname)
        dest.writeString(lastname)
        // Parcel has no boolean field here, so the flag is stored as 1 or 0.
        dest.writeInt(if (sensitive) 1 else 0)
        dest.writeString(bed)
        dest.writeString(room)
        dest.writeString(service)
        dest.writeString(numreg)
        // A nullable Long is written as a presence int followed by the value only when present.
        // For example, null becomes 0, and 5L becomes 1, 5.
        dest.let { d ->
            val v = archiveDate
            if (v == null) {
                d.writeInt(0)
            } else {
                d.writeInt(1)
                d.writeLong(v)
            }
        }
        dest.writeString(archiveDateFr)
        dest.let { d ->
            val v = date
            if (v == null) {
                d.writeInt(0)
            } else {
                d.writeInt(1)
                d.writeLong(v)
            }
        }
        dest.writeString(dateFr)
        // StatusInfo objects
        endStatus.writeToParcel(dest, flags)
        sensitiveStatus.writeToParcel(dest, flags)
        // Maps: write nullable then entries
        dest.let { d ->
            val m = notifications
            // A map is written as a presence flag, the size, then name/value pairs in iteration
            // order. For example, {A=2, B=0} becomes 1, 2, "A", 2, "B", 0.
            if (m == null) {
                d.writeInt(0)
            } else {
                d.writeInt(1)
                d.writeInt(m.size)
                m.forEach { (k, v) ->
                    d.writeString(k.name)
                    d.writeInt(v)
                }
            }
        }
        dest.let { d ->
            val m = techNotifications
            if (m == null) {
                d.writeInt(0)
            } else {
                d.writeInt(1)
                d.writeInt(m.size)
                m.forEach { (k, v) ->
                    d.writeString(k.name)
                    d.writeInt(v)
                }
            }
        }
        // Keeps three states: null as 0, true as 1, 1, and false as 1, 0.
        dest.let { d ->
            val b = careIsLate
            if (b == null) {
                d.writeInt(0)
            } else {
                d.writeInt(1)
                d.writeInt(if (b) 1 else 0)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Resident> = object : Parcelable.Creator<Resident> {
            override fun createFromParcel(parcel: Parcel): Resident {
                // The !! calls throw NullPointerException if a required string was written as null
                // or the parcel layout does not match.
                val id = parcel.readString()!!
                val clientNumber = parcel.readString()!!
                val status = ResidentStatus.valueOf(parcel.readString()!!)
                val photo = parcel.readString()
                val photoUrl = parcel.readString()!!
                val sex = parcel.readString()!!
                val firstname = parcel.readString()!!
                val lastname = parcel.readString()!!
                val sensitive = parcel.readInt() != 0
                val bed = parcel.readString()
                val room = parcel.readString()!!
                val service = parcel.readString()!!
                val numreg = parcel.readString()
                // A presence flag of 0 means null, and then no long follows.
                val archiveDate = if (parcel.readInt() == 0) null else parcel.readLong()
                val archiveDateFr = parcel.readString()
                val date = if (parcel.readInt() == 0) null else parcel.readLong()
                val dateFr = parcel.readString()
                // Reads the two StatusInfo blocks in the order endStatus, sensitiveStatus, which
                // is the order they were written.
                val endStatus = parcelableCreator<StatusInfo>().createFromParcel(parcel)
                val sensitiveStatus = parcelableCreator<StatusInfo>().createFromParcel(parcel)
                val notifications = if (parcel.readInt() == 0) null else {
                    val size = parcel.readInt()
                    // LinkedHashMap keeps the written pair order, and the size is used as the
                    // initial capacity.
                    val map = LinkedHashMap<CareCategory, Int>(size)
                    repeat(size) {
                        val k = CareCategory.valueOf(parcel.readString()!!)
                        val v = parcel.readInt()
                        map[k] = v
                    }
                    map
                }
                val techNotifications = if (parcel.readInt() == 0) null else {
                    val size = parcel.readInt()
                    val map = LinkedHashMap<TechCategory, Int>(size)
                    repeat(size) {
                        val k = TechCategory.valueOf(parcel.readString()!!)
                        val v = parcel.readInt()
                        map[k] = v
                    }
                    map
                }
                // Rebuilds the three-state careIsLate: flag 0 gives null, otherwise the next int
                // says true or false.
                val careIsLate = if (parcel.readInt() == 0) null else parcel.readInt() != 0

                // Arguments are positional, so they must follow the constructor's parameter order.
                return Resident(
                    id,
                    clientNumber,
                    status,
                    photo,
                    photoUrl,
                    sex,
                    firstname,
                    lastname,
                    sensitive,
                    bed,
                    room,
                    service,
                    numreg,
                    archiveDate,
                    archiveDateFr,
                    date,
                    dateFr,
                    endStatus,
                    sensitiveStatus,
                    notifications,
                    techNotifications,
                    careIsLate
                )
            }

            // The platform uses this to size arrays of residents.
            override fun newArray(size: Int): Array<Resident?> = arrayOfNulls(size)
        }
    }
}

/**
 * Extension function pour trier et filtrer une liste de résidents selon plusieurs critères.
 *
 * Cette fonction applique successivement :
 * - Filtrage par texte de recherche (prénom, nom ou chambre).
 * - Filtrage par statut de soin en retard (careIsLate) si `showOnlyDelayed` est actif.
 * - Tri par numéro de chambre (ordre croissant ou décroissant en fonction de `sortRoom`).
 * - Tri par prénom (ordre alphabétique croissant ou décroissant en fonction de `sortName`).
 *
 * Paramètres :
 * @param sortRoom Sens de tri sur le numéro de chambre :
 *  - `"Ascendant"` : 1, 2, 3, ...
 *  - `"Descendant"` : 9, 8, 7, ...
 * @param sortName Sens de tri sur le prénom :
 *  - `"Ascendant"` : A → Z
 *  - `"Descendant"` : Z → A
 * @param showOnlyDelayed `true` pour ne garder que les résidents dont le soin est en retard.
 * @param query Chaîne de recherche pour filtrer par prénom, nom ou chambre.
 *
 * Retourne :
 * Une nouvelle `List<Resident>` filtrée et triée selon les critères.
 *
 * Fonction purement logique, n'utilise aucun widget.
 */
fun List<Resident>.sortedByCriteria(
    sortRoom: String,
    sortName: String,
    showOnlyDelayed: Boolean,
    query: String
): List<Resident> {
    // Any sortRoom or sortName value other than "Ascendant" sorts descending. A room that is not
    // an integer sorts as Int.MAX_VALUE. Rooms "12", "3" and "A1" therefore come out as 3, 12, A1
    // ascending, and as A1, 12, 3 descending. Residents in equal rooms are ordered by lowercased
    // first name.
    return this
        .filter {
            // Case-insensitive substring match. An empty query keeps every resident because every
            // string contains the empty string.
            it.firstname.contains(query, ignoreCase = true) ||
                    it.lastname.contains(query, ignoreCase = true) ||
                    it.room.contains(query, ignoreCase = true)
        }
        .filter { if (showOnlyDelayed) it.careIsLate == true else true }
        .sortedWith(
            (if (sortRoom == "Ascendant") compareBy<Resident> { it.room.toIntOrNull() ?: Int.MAX_VALUE }
            else compareByDescending<Resident> { it.room.toIntOrNull() ?: Int.MAX_VALUE })
                .then(
                    if (sortName == "Ascendant") compareBy<Resident> { it.firstname.lowercase() }
                    else compareByDescending<Resident> { it.firstname.lowercase() }
                )
        )
}

/**
 * Variante de [sortedByCriteria] avec une recherche tolérante aux fautes de frappe :
 * correspondance approximative sur les noms et sur les numéros de chambre extraits de la requête.
 */
fun List<Resident>.sortedByFuzzyCriteria(
    sortRoom: String,
    sortName: String,
    showOnlyDelayed: Boolean,
    query: String
): List<Resident> {
    // The query is trimmed first, and a blank query skips text filtering entirely.
    val trimmed = query.trim()
    var result = this
    if (!trimmed.isBlank()) {
        // Computed once before the loop so each resident is compared against the same candidates.
        val roomNumbers = extractRoomNumbers(trimmed)
        // Tests run from cheapest to loosest: plain substrings, a fuzzy match on the full name
        // with threshold 2, room candidates, then fuzzy matches on each name alone. The first test
        // that succeeds keeps the resident.
        result = result.filter { resident ->
            resident.firstname.contains(trimmed, ignoreCase = true)
                    || resident.lastname.contains(trimmed, ignoreCase = true)
                    || resident.room.contains(trimmed, ignoreCase = true)
                    || "${resident.firstname} ${resident.lastname}".containsFuzzy(trimmed, 2)
                    || (roomNumbers.isNotEmpty() && roomNumbers.any { num ->
                        // Numéro de chambre exact, ou court et à une faute près
                        resident.room == num || (resident.room.length <= 4 && num.length <= 4 && levenshteinDistance(resident.room, num) <= 1)
                    })
                    || run {
                        // Each name is checked separately with the same threshold, for queries
                        // that target one name rather than "first last".
                        val firstnameMatches = resident.firstname.containsFuzzy(trimmed, 2)
                        val lastnameMatches = resident.lastname.containsFuzzy(trimmed, 2)
                        firstnameMatches || lastnameMatches
                    }
        }
    }
    // Applied after the search, so it narrows the matches. A null careIsLate counts as not late.
    if (showOnlyDelayed) {
        result = result.filter { it.careIsLate == true }
    }
    // Uses the same comparator as sortedByCriteria, so both searches order their results
    // identically.
    return result
        .sortedWith(
            (if (sortRoom == "Ascendant") compareBy<Resident> { it.room.toIntOrNull() ?: Int.MAX_VALUE }
            else compareByDescending<Resident> { it.room.toIntOrNull() ?: Int.MAX_VALUE })
                .then(
                    if (sortName == "Ascendant") compareBy<Resident> { it.firstname.lowercase() }
                    else compareByDescending<Resident> { it.firstname.lowercase() }
                )
        )
}
