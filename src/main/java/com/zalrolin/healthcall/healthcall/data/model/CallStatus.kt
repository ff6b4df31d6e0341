/*
 * Maps numeric call codes to a status that carries a priority and a French description, and falls
 * back to CALLING for any unknown code.
 */
package com.zalrolin.healthcall.healthcall.data.model

enum class CallStatus(val codes: List<Int>, val priority: Int, val description: String) {
    PRESENCE(listOf(1003, 1006), 0, "Présence / Présence sans appel"),
    FIRE_ALERT(listOf(1008), 1, "Alerte incendie"),
    REINFORCEMENT(listOf(1004, 1005), 2, "Renfort / Renfort sans appel"),
    ESCAPE_ALERT(listOf(1007), 3, "Alerte fugue"),
    SHOUTING_ALERT(listOf(1011), 4, "Alerte cri"),
    MOVEMENT_ALERT(listOf(1009), 5, "Alerte mouvement"),
    CALLING(listOf(1001), 6, "Appel"),
    DOOR_ALERT(listOf(1010), 7, "Alerte porte ouverte"),
    ON_TOILET(listOf(1012), 8, "Mise aux toilettes");

    companion object {
        /**
         * Scans entries in declaration order and returns the first whose list holds the code, so
         * 1005 gives REINFORCEMENT and 9999 gives CALLING.
         */
        fun fromCode(code: Int) : CallStatus {
            return entries.firstOrNull { code in it.codes } ?: CALLING
        }
    }
}
