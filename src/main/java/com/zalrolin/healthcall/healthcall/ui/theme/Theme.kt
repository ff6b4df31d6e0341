/*
 * Builds the app's Material 3 theme from two fixed color schemes and the user's stored settings.
 * HealthcallTheme starts ThemePreferences.init in an effect and collects its four StateFlows. It
 * picks the dark or light scheme from them and wraps content in a MaterialTheme under a Density
 * whose font scale is the stored one. The flows are collected as state, so a later setter call
 * recomposes the theme with the new choice.
 */
package com.zalrolin.healthcall.healthcall.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

// Slots not listed keep the Material defaults
private val DarkColors: ColorScheme = darkColorScheme(
    // Primary
    primary = Blue80,
    onPrimary = Color.White,           // texte lisible sur primary

    // Secondary
    secondary = PurpleGrey80,
    onSecondary = Color.White,

    // Tertiary
    tertiary = Pink80,
    onTertiary = Color.White,

    // Background / surface (ajoute variants)
    background = DarkBackground,
    onBackground = Color(0xFFE6E6E6),
    surface = Color(0xFF313131),
    onSurface = Color(0xFFE6E6E6),
    surfaceVariant = Color(0xFF404040),
    onSurfaceVariant = Color(0xFFCCCCCC),

    // Error
    errorContainer = Color(0xFF2D1313),
    onErrorContainer = Color(0xFFE6E6E6),

    // Outline / divers
    outline = Outline,
    outlineVariant = OutlineVariant
)

/**
 * Unlike the dark scheme, primary here is Blue20 and surface is LightGray20. Slots not named keep
 * the Material light defaults.
 */
private val LightColors: ColorScheme = lightColorScheme(
    // Primary
    primary = Blue20,
    onPrimary = Color.White,

    // Secondary
    secondary = PurpleGrey40,
    onSecondary = Color.White,

    // Tertiary
    tertiary = Pink40,
    onTertiary = Color.White,

    // Ton fond clair : fond blanc léger pour contraste
    background = Color.White,
    onBackground = Color(0xFF090909),
    surface = LightGray20,
    onSurface = DarkSurface,
    surfaceVariant = Color.LightGray,
    onSurfaceVariant = Color.Gray,

    errorContainer = Color(0xFFF6C0C6),
    onErrorContainer = DarkSurface,

    outline = Color(0xFF090909),
    outlineVariant = Color(0xFF505050)
)

@Composable
fun HealthcallTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Keyed on Unit, so this runs once each time the theme enters composition. The
    // ThemePreferences setters need it to have run, because they write through its lateinit
    // preferences.
    LaunchedEffect(Unit) {
        ThemePreferences.init(context)
    }

    // Collect the stored dark mode preferences (manual and automatic).
    val isDarkModeState = ThemePreferences.manualDarkMode.collectAsState(false)
    // The explicit false initial values are what the first composition renders with, until
    // collection delivers the stored values.
    val autoDarkModeState = ThemePreferences.autoDarkMode.collectAsState(false)
    val autoDarkModeIsDark = ThemePreferences.autoDarkModeIsDark.collectAsState(false)

    // Determine whether to use dark mode: manual pref overrides, then auto mode, otherwise system default.
    val useDarkMode = when {
        // Example: manual false, auto true and autoIsDark false give light even on a dark system.
        // Manual true gives dark whatever the other two hold, and manual never forces light.
        isDarkModeState.value == true -> true
        autoDarkModeState.value == true-> autoDarkModeIsDark.value == true
        else -> darkTheme
    }

    val colorScheme = if (useDarkMode) {
        DarkColors
    } else {
        LightColors
    }

    // Observe preferences and apply font scale
    val fontScale = ThemePreferences.fontScale.collectAsState(initial = 1f)

    val baseDensity = LocalDensity.current
    // Keeps the pixel density and replaces fontScale, so sp text follows the stored factor while
    // dp sizes stay put. Example: a stored 1.3 draws 16.sp like 20.8 sp at scale 1. The system
    // font scale held in baseDensity is replaced, not multiplied.
    val customDensity = Density(baseDensity.density, fontScale.value)

    CompositionLocalProvider(
        LocalDensity provides customDensity
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = Shapes(),
            typography = typography,
            content = content
        )
    }
}
