package com.zalrolin.healthcall.healthcall.data.model

import com.zalrolin.healthcall.healthcall.utils.extensions.containsFuzzy
import com.zalrolin.healthcall.healthcall.utils.extensions.extractRoomNumbers
import com.zalrolin.healthcall.healthcall.utils.extensions.levenshteinDistance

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
    // An empty query keeps every resident, because every string contains the empty string.
    return this
        .filter {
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
    val trimmed = query.trim()
    var result = this
    // A blank or whitespace-only query skips text filtering entirely, so every resident stays.
    if (!trimmed.isBlank()) {
        val roomNumbers = extractRoomNumbers(trimmed)
        // A room matches a number from the query exactly, or at one edit when both are at most
        // four characters. So "12" matches "13", but "1200" does not match "12000".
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
                        val firstnameMatches = resident.firstname.containsFuzzy(trimmed, 2)
                        val lastnameMatches = resident.lastname.containsFuzzy(trimmed, 2)
                        firstnameMatches || lastnameMatches
                    }
        }
    }
    if (showOnlyDelayed) {
        // This runs after the text filter, and a null careIsLate counts as not late.
        result = result.filter { it.careIsLate == true }
    }
    // Rooms that are not plain integers sort as Int.MAX_VALUE, so they come last when ascending
    // and first when descending. Residents in the same room are then ordered by lowercase first
    // name.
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
