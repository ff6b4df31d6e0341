/*
 * Checks the order in which HealthcallTheme picks its dark mode: the darkTheme argument when
 * nothing is stored, then a stored automatic setting, then a manual one. It also checks that a
 * stored font scale reaches LocalDensity. The content copies the colour and scale it reads into
 * locals. Each step writes ThemePreferences and then lets the main looper run, so the asserts see
 * the recomposed values.
 */
package com.zalrolin.healthcall.healthcall.ui.theme

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemePreferencesTest {

    @Test
    fun manualDarkModeOverAutomaticOverTheSystemAndTheFontScale() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ThemePreferences.init(activity)
        var background = Color.Unspecified
        var fontScale = 0f
        activity.setContent {
            HealthcallTheme(darkTheme = true) {
                background = MaterialTheme.colorScheme.background
                fontScale = LocalDensity.current.fontScale
            }
        }
        // Running 200 ms of main-looper time lets a preference change reach the composition before
        // the captured values are read.
        fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

        settle()
        assertEquals(DarkBackground, background)      // rien d'enregistré : le système
        // With no stored font scale the density keeps the default of 1.
        assertEquals(1f, fontScale)

        ThemePreferences.setAutoDarkMode(true)
        ThemePreferences.setAutoDarkModeIsDark(false)
        settle()
        assertEquals(Color.White, background)         // l'automatique passe avant le système

        ThemePreferences.setManualDarkMode(true)
        ThemePreferences.setFontScale(1.4f)
        settle()
        assertEquals(DarkBackground, background)      // le manuel passe avant l'automatique
        assertEquals(1.4f, fontScale)
    }
}
