/*
 * Drives the Compose MainView, hosted by showMainView, against the stub server and checks what the
 * user sees. That covers the wait screen with nobody logged in, the calls tab and its refresh, the
 * tab labels and care links. The compose rule is empty because the tests create their own
 * activity; it still finds nodes in any shown composition, and waitUntil waits on them. Every test
 * ends in closeMainViews, so no composition leaves work on the main looper for the next test.
 */
package com.zalrolin.healthcall.healthcall.ui

import android.Manifest
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.data.model.CareAiDeepLink
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.ui.theme.ThemePreferences
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import com.zalrolin.healthcall.healthcall.utils.GlobalAppStatus
import com.zalrolin.healthcall.healthcall.utils.RecorderBridge
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After
    fun close() = closeMainViews()

    private fun text(id: Int) = app.getString(id)
    /**
     * Matches substrings over all nodes, so a label inside longer text counts and several matches
     * do not fail as they would with onNodeWithText.
     */
    private fun exists(label: String) = compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun withNobodyLoggedInTheBadgeWaitShowsAndItsPinForgetsTheDevice() {
        TestServer.fresh()
        SharedPreferenceHelper.init(app)
        SharedPreferenceHelper.saveStringSync("deviceUuid", PhoneSession.PHONE)
        showMainView()
        compose.onNodeWithText(GlobalAppStatus.NONE.text).assertExists()
        compose.onNodeWithText("1.2.35-tablet (51)").assertExists()
        // With no user logged in, the status text shows and the calls tab is absent.
        compose.onNodeWithContentDescription("Appels").assertDoesNotExist()

        // five taps on the device's uuid, then the PIN 002024: the stored device is forgotten
        repeat(5) { compose.onNodeWithText("UUID : ${PhoneSession.PHONE}").performClick() }
        // The only node that accepts text input is the PIN field that the five taps opened.
        compose.onNode(hasSetTextAction()).performTextInput("002024")
        compose.onNodeWithText(text(R.string.validate)).performClick()
        // The uuid line disappears once the stored device is forgotten; the preference itself is
        // then checked.
        compose.waitUntil(5_000) { !exists("UUID :") }
        assertNull(SharedPreferenceHelper.getString("deviceUuid"))
    }

    @Test
    fun theCallsTabListsTheServersCallsRefreshedAndNightModeSetsTheAutomaticTheme() {
        // PhoneSession.start returns the stub that the session runs against, used below to read
        // recorded requests and to post a backup.
        val server = PhoneSession.start()
        // Résidence Les Tilleuls : nuit de 21 h à 7 h
        val night = LocalTime.now().hour.let { it >= 21 || it < 7 }
        ThemePreferences.init(app)
        // The automatic dark flag starts at the opposite of what the hour calls for, so the later
        // assertion shows MainView recomputed it. At 22:00, for example, night is true and the
        // flag starts false.
        ThemePreferences.setAutoDarkModeIsDark(!night)
        showMainView()
        compose.waitUntil(5_000) { exists("Jeanne Dubois") }
        assertEquals(night, ThemePreferences.autoDarkModeIsDark.value)
        // the calls shown are acknowledged as read (/mob/lectureencours)
        compose.waitUntil(5_000) { server.state.requests("/mob/lectureencours/").any { it.status == 200 && "Jeanne Dubois" in it.body } }

        // a backup asked in room 101 shows at the next refresh, ten seconds later
        PhoneSession.post(server, "/mob/backup/${PhoneSession.PHONE}?clientNumber=525287", """{"room":"101"}""")
        // Right after the backup post the new call is not yet shown, so it can only appear through
        // the timed refresh.
        assertFalse(exists("Marc-André Lefort"))
        // Each check advances the session clock ten seconds, one refresh period, until the
        // backup's resident is shown.
        compose.waitUntil(5_000) { PhoneSession.advance(10); exists("Marc-André Lefort") }
    }

    @Test
    fun theNavigationTabsShowTheirNamesBelowTheirIcons() {
        PhoneSession.start()
        showMainView()
        compose.waitForIdle()
        // Both labels must exist as text nodes, not only as icon descriptions.
        assertTrue(exists("Soins") && exists("Care AI"))
    }

    @Test
    fun aCareAiLinkStartsTheDictationOrShowsItsText() {
        PhoneSession.start()
        // Granted beforehand so starting the dictation does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val link = mutableStateOf<CareAiDeepLink?>(null)
        showMainView(link)
        compose.waitForIdle()

        // A start link opens recording, and MainView then clears the link through its callback,
        // which assertNull checks.
        link.value = CareAiDeepLink("start", null, 1)
        compose.waitUntil(5_000) { exists(text(R.string.recording_in_progress)) }
        assertNull(link.value)
        assertTrue(RecorderBridge.isRecordingActive())

        // A show link replaces the recording: its text is shown and the recorder is no longer
        // active.
        link.value = CareAiDeepLink("show", "Comment va la chambre 102 ?", 2)
        compose.waitUntil(5_000) { exists("Comment va la chambre 102 ?") }
        assertFalse(exists(text(R.string.recording_in_progress)))
        assertFalse(RecorderBridge.isRecordingActive())
    }
}
