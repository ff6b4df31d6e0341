package com.zalrolin.healthcall.healthcall.utils

/**
 * Couleur "#RRGGBB" ou "#AARRGGBB" en entier ARGB ; null si vide ou illisible.
 */
fun parseColorIntOrNull(hex: String?): Int? {
    if (hex.isNullOrBlank()) return null
    return try {
        android.graphics.Color.parseColor(hex.trim())
    } catch (e: IllegalArgumentException) {
        null
    }
}
