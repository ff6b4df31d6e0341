package com.zalrolin.healthcall.healthcall.utils.extensions

import androidx.compose.ui.graphics.Color

/**
 * "#RRGGBB" (opaque) ou "#AARRGGBB" en Color ; null pour toute autre forme.
 */
fun parseHexColor(hex: String): Color? {
    val digits = hex.trim().removePrefix("#")
    val value = digits.toLongOrNull(16) ?: return null
    return when (digits.length) {
        6 -> Color(0xFF000000L or value)
        8 -> Color(value)
        else -> null
    }
}
