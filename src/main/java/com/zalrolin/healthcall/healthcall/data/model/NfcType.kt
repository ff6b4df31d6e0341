/*
 * Wire strings for NFC reply types; NfcTypeSerializer matches these exactly.
 */
package com.zalrolin.healthcall.healthcall.data.model

enum class NfcType(val type: String) {
    ERROR("error"),
    LOGIN("login"),
    LOGOUT("logout"),
    PRESENCE("presence")
}
