/*
 * Defines five selectable size options. For each third argument in fontSizeOptions,
 * fontSizeToScale returns that entry's second argument; any other value, such as 11f, falls back
 * to 1.0.
 */
package com.zalrolin.healthcall.healthcall.utils

import com.zalrolin.healthcall.healthcall.data.model.SizeOption

val fontSizeOptions = listOf(
    SizeOption("60%", 0.6f, 8f),
    SizeOption("80%", 0.8f, 10f),
    SizeOption("100%", 1.0f, 12f),
    SizeOption("120%", 1.2f, 14f),
    SizeOption("140%", 1.4f, 16f)
)

// Map sp size to scale
fun fontSizeToScale(fontSize: Float): Float {
    return when (fontSize) {
        8f -> 0.6f
        10f -> 0.8f
        12f -> 1.0f
        14f -> 1.2f
        16f -> 1.4f
        else -> 1.0f
    }
}
