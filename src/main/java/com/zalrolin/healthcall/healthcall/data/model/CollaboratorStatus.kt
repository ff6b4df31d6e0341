/*
 * Turns a collaborator's free-text status into a normalized key, a backup-request flag, a display
 * colour and a label resource. statusKey is the shared normalization. An explicit statusColor wins
 * over the status map only when it passes the hex check.
 */
package com.zalrolin.healthcall.healthcall.data.model

import com.zalrolin.healthcall.healthcall.R

/**
 * Holds already normalized keys, so membership is tested against statusKey(), never against the
 * raw status.
 */
private val BACKUP_REQUEST_STATUSES = setOf("presence_backup", "backup")

/**
 * A null status gives a null key; trimming and lowercasing let " Backup " match "backup" here and
 * in the lookups below.
 */
fun Collaborator.statusKey(): String? = status?.trim()?.lowercase()

/**
 * A null status gives a null key, which is not in the set, so the result is false.
 */
fun Collaborator.isRequestingBackup(): Boolean = statusKey() in BACKUP_REQUEST_STATUSES

/**
 * Example: statusColor "red" fails the hex check and status " Busy " normalizes to "busy", so the
 * result is "#0077FF".
 */
fun Collaborator.resolvedStatusColorHex(): String {
    // Trimmed first, so " #FF0000 " still passes the hex check and is returned without its spaces.
    val provided = statusColor?.trim()
    // A provided color overrides the status map only in #RRGGBB or #AARRGGBB form; anything else
    // falls through.
    if (!provided.isNullOrEmpty() && isHexColor(provided)) {
        return provided
    }
    // Null or unlisted statuses get the final default color.
    return when (statusKey()) {
        "available" -> "#43A047"
        "busy" -> "#0077FF"
        "pause" -> "#E53935"
        "presence_tech" -> "#1E88E5"
        "presence_care" -> "#FF8A00"
        "presence_call" -> "#E53935"
        "presence_nocall" -> "#FF8A00"
        "backup" -> "#E53935"
        "presence_backup" -> "#E53935"
        "unavailable" -> "#9E9E9E"
        "handling" -> "#FF8A00"
        "phone" -> "#E53935"
        else -> "#7E57C2"
    }
}

/**
 * Anchored to exactly six or eight hex digits after '#', so "#FFF" and "FF0000" are rejected. A
 * new Regex is compiled on every call.
 */
private fun isHexColor(value: String): Boolean =
    Regex("^#(?:[0-9a-fA-F]{6}|[0-9a-fA-F]{8})$").matches(value)

/**
 * Returns null for unlisted keys.
 */
fun statusLabelResId(key: String): Int? = when (key.trim().lowercase()) {
    "available" -> R.string.status_available
    "busy" -> R.string.status_busy
    "pause" -> R.string.status_pause
    "unavailable" -> R.string.status_unavailable
    "handling" -> R.string.status_handling
    "phone" -> R.string.status_phone
    "backup" -> R.string.status_backup
    "presence_tech" -> R.string.status_presence_tech
    "presence_care" -> R.string.status_presence_care
    "presence_call" -> R.string.status_presence_call
    "presence_nocall" -> R.string.status_presence_nocall
    "presence_backup" -> R.string.status_presence_backup
    else -> null
}
