/*
 * Keeps four theme settings in a private SharedPreferences file and mirrors each one in a
 * StateFlow that the theme composable collects. init loads the stored values into the flows,
 * falling back to false and 1 when a value is absent. Each setter first writes through edit, which
 * applies asynchronously, and then publishes the new value, so collectors update at once. The
 * state lives in a process-wide object, so every caller shares it.
 */
package com.zalrolin.healthcall.healthcall.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ThemePreferences {
    private const val PREF_NAME = "theme_prefs"
    private const val KEY_MANUAL_DARK_MODE = "dark_mode"
    private const val KEY_FONT_SCALE = "font_scale"
    private const val KEY_AUTO_DARK_MODE = "auto_dark_mode"
    private const val KEY_AUTO_DARK_MODE_IS_DARK = "auto_dark_mode_is_dark"

    /**
     * Assigned only by init. Any setter called before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * The flows start at the same defaults that init falls back to, so collectors see identical
     * values before init and with an empty file.
     */
    private val _autoDarkMode = MutableStateFlow(false)
    val autoDarkMode: StateFlow<Boolean> get() = _autoDarkMode

    private val _autoDarkModeIsDark = MutableStateFlow(false)
    val autoDarkModeIsDark: StateFlow<Boolean> get() = _autoDarkModeIsDark

    private val _manualDarkMode = MutableStateFlow(false)
    val manualDarkMode: StateFlow<Boolean> get() = _manualDarkMode

    private val _fontScale = MutableStateFlow(1.0f)
    val fontScale: StateFlow<Float> get() = _fontScale

    /**
     * Calling init again rereads the file and overwrites the flows with the stored values.
     */
    fun init(context: Context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        _manualDarkMode.value = preferences.getBoolean(KEY_MANUAL_DARK_MODE, false)
        _autoDarkMode.value = preferences.getBoolean(KEY_AUTO_DARK_MODE, false)
        _autoDarkModeIsDark.value = preferences.getBoolean(KEY_AUTO_DARK_MODE_IS_DARK, false)
        _fontScale.value = preferences.getFloat(KEY_FONT_SCALE, 1f)
    }

    fun setAutoDarkMode(enabled: Boolean) {
        preferences.edit { putBoolean(KEY_AUTO_DARK_MODE, enabled) }
        _autoDarkMode.value = enabled
    }

    fun setAutoDarkModeIsDark(isDark: Boolean) {
        preferences.edit { putBoolean(KEY_AUTO_DARK_MODE_IS_DARK, isDark) }
        _autoDarkModeIsDark.value = isDark
    }

    fun setManualDarkMode(enabled: Boolean) {
        preferences.edit { putBoolean(KEY_MANUAL_DARK_MODE, enabled) }
        _manualDarkMode.value = enabled
    }

    /**
     * There is no range check: the value becomes Density.fontScale in HealthcallTheme exactly as
     * given.
     */
    fun setFontScale(scale: Float) {
        preferences.edit { putFloat(KEY_FONT_SCALE, scale) }
        _fontScale.value = scale
    }
}
