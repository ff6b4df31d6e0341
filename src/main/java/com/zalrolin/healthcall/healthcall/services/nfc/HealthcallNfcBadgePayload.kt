/*
 * Builds and parses the text badge sent over HCE. fromConnectedUser writes version 2 when the user
 * has a usable device id and falls back to version 1 otherwise. identity tries the version 2
 * pattern first, then version 1, and returns null when neither matches the whole string. Both
 * patterns accept only a four-digit code.
 */
package com.zalrolin.healthcall.healthcall.services.nfc

import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import kotlin.text.Regex

/**
 * Format du message HCE :
 * - version 1 : `HC_V1|<code>` ;
 * - version 2 : `HC_V2|<code>|<UUID smartphone>`.
 *
 * La lecture accepte les deux formes.
 */
object HealthcallNfcBadgePayload {

    private const val CURRENT_VERSION = 2
    private val version1Payload = Regex("^HC_V1\\|(\\d{4})$")
    /**
     * The third field is any non-empty text without '|', so HC_V2|1234|abc-1 gives code 1234 and
     * UUID abc-1.
     */
    private val version2Payload = Regex("^HC_V2\\|(\\d{4})\\|([^|]+)$")

    /** Produit le badge versionné le plus riche dont dispose l'utilisateur connecté. */
    fun fromConnectedUser(): String? {
        val user = UserManager.getUser() ?: return null
        val code = user.code.takeIf { it.isNotBlank() } ?: return null
        // A blank id, or one containing the separator that would split the version 2 fields, gives
        // null and so a version 1 badge.
        val deviceId = user.deviceId.takeIf { it.isNotBlank() && !it.contains('|') }

        return if (deviceId == null) "HC_V1|$code" else "HC_V2|$code|$deviceId"
    }

    /** Extrait l'identité encodée dans un payload NFC, quelle que soit sa version. */
    fun identity(payload: String): HealthcallBadgeIdentity? {
        version2Payload.matchEntire(payload)?.let {
            return HealthcallBadgeIdentity(
                personnelCode = it.groupValues[1],
                smartphoneUuid = it.groupValues[2]
            )
        }

        val version1Result = version1Payload.matchEntire(payload)
        return version1Result?.let {
            HealthcallBadgeIdentity(personnelCode = it.groupValues[1])
        }
    }

    /** Code soignant encodé dans le payload, quelle que soit sa version. */
    fun personnelCode(payload: String): String? = identity(payload)?.personnelCode
}
