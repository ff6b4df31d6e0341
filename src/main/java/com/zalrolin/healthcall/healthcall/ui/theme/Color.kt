/*
 * Top-level Compose color constants named by hue plus a numeric suffix. The schemes in Theme.kt
 * take some of them by name and write other values there again as literals.
 */
package com.zalrolin.healthcall.healthcall.ui.theme

import androidx.compose.ui.graphics.Color

// Dark
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)
val Blue80 = Color(0xFF6699CC)
val LightGray80 = Color(0xFFA0A0A0)

// Light
val Purple40 = Color(0xFF6650A4)
val PurpleGrey40 = Color(0xFF625B71)
val Pink40 = Color(0xFF7D5260)
val Blue40 = Color(0xFF336699)
val LightGray40 = Color(0xFFD9D9D9)

// Variantes supplémentaires
val Blue20 = Color(0xFF00488A)
val LightGray20 = Color(0xFFF0F0F0)
val DarkBackground = Color(0xFF121212)
/**
 * The light scheme uses DarkSurface as the color for content on surfaces and error containers, not
 * as a surface.
 */
val DarkSurface = Color(0xFF2C2C2C)
val Outline = Color(0xFF888888)
val OutlineVariant = Color(0xFF707070)
/**
 * DarkColors repeats these two values as literals, so editing them here leaves that scheme
 * unchanged.
 */
val SurfaceVariantDark = Color(0xFF404040)
val OnSurfaceVariantDark = Color(0xFFCCCCCC)

val Green80 = Color(0xFFA5D6A7)
val Green40 = Color(0xFF66BB6A)
val Green20 = Color(0xFF388E3C)

val Red80 = Color(0xFFEF9A9A)
val Red40 = Color(0xFFE57373)
val Red20 = Color(0xFFC62828)

// Mêmes couleurs sous les noms en minuscules des écrans ; JvmName évite le conflit avec getBlue20()…
@get:JvmName("getBlue20Lowercase") val blue20 = Blue20
/**
 * Each alias holds the same value as its capitalised constant, so editing Blue20, Green20 or Red20
 * also changes the alias.
 */
@get:JvmName("getGreen20Lowercase") val green20 = Green20
@get:JvmName("getRed20Lowercase") val red20 = Red20
val HealthcallGreen = Color(0xFF16A34A)
