/*
 * Tests the phone's team tab and its resident list under Robolectric at 411 by 1400 dp. The
 * compose rule starts no activity of its own: each test either opens the main view or builds an
 * activity and sets its content itself, and @After closes the main views. Nodes are found by text,
 * list order is checked by comparing their top edges, and tapWindow wraps every tap that opens or
 * closes a dialog window.
 */
package com.zalrolin.healthcall.healthcall.ui.views.team

import android.Manifest
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.residentsTest
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.close
import com.zalrolin.healthcall.healthcall.ui.closeMainViews
import com.zalrolin.healthcall.healthcall.ui.showMainView
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class TeamViewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After
    fun close() = closeMainViews()

    private fun text(id: Int) = app.getString(id)
    private fun exists(label: String) = compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * This is the node's top edge in root coordinates, so a smaller value means higher on screen.
     */
    private fun top(label: String) = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.top
    /**
     * onNode needs exactly one editable node, the search field. Its whole text is replaced, so an
     * empty string clears the search.
     */
    private fun search(query: String) = compose.onNode(hasSetTextAction()).performTextReplacement(query)
    /** A dialog window a tap opens or closes is attached or removed only as the main looper runs frames. */
    private fun tapWindow(node: SemanticsNodeInteraction) {
        node.performClick()
        compose.mainClock.autoAdvance = false
        // With the clock held, each of the 30 rounds advances one frame and then 20 ms of looper
        // time, about 600 ms in all. autoAdvance is switched back on so later waits move the clock
        // by themselves.
        repeat(30) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun theTeamTabListsTheStaffAndTheResidentsSearchedSortedAndDictated() {
        val server = PhoneSession.start()
        // Thomas Bernard works in Rez too and is logged in: in service; the others stand by
        PhoneSession.post(server, "/mob/logcollab/3f6e2b90-1c4d-4e7a-8b25-000000000002", """{"code":"5678","battery":80,"charging":false}""")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        showMainView()
        compose.onNodeWithContentDescription("Équipe").performClick()
        compose.waitUntil(5_000) { exists("Thomas Bernard") && exists("Sophie Leroy") && exists("Paul Girard") }
        // The logged-in colleague who shares a service is listed above one who only stands by.
        assertTrue(top("Thomas Bernard") < top("Sophie Leroy"))

        compose.onNodeWithText(text(R.string.residents)).performClick()
        compose.waitUntil(5_000) { exists("Marie Petit") }
        // sorted by room, then by first name
        assertTrue(top("Marc-André Lefort") < top("Jeanne Dubois"))
        assertTrue(top("Jeanne Dubois") < top("Louis Moreau"))
        assertTrue(top("Louis Moreau") < top("Marie Petit"))

        // A surname with two letters swapped still finds its resident while the resident of room
        // 201 drops out, so the search tolerates such slips.
        search("dubios")
        compose.waitUntil(5_000) { !exists("Marie Petit") }
        assertTrue(exists("Jeanne Dubois"))
        // Room numbers are searched too: 201 keeps only the resident of that room.
        search("201")
        compose.waitUntil(5_000) { exists("Marie Petit") && !exists("Jeanne Dubois") }

        // a dictated query (/mob/transcription?search=true) goes into the search
        search("")
        // Opening the microphone and confirming each attach or remove a dialog window, hence
        // tapWindow.
        tapWindow(compose.onNodeWithContentDescription("Microphone"))
        tapWindow(compose.onNodeWithText(text(R.string.confirm)))
        // The server's transcription answers plain text starting with "Transcription :" that
        // describes the recording, and that text becomes the query.
        compose.waitUntil(10_000) { exists("Transcription") }
        assertEquals("true", server.state.requests("/mob/transcription").single().query["search"])
        // That query names no resident, so the room 201 resident is filtered out.
        assertFalse(exists("Marie Petit"))
    }

    @Test
    fun aCallToACollaboratorWithNoCallingAppOnThePhoneIsToldAndTheAppGoesOn() {
        PhoneSession.start()
        // no app on this phone opens cloudsip:// links
        shadowOf(app).checkActivities(true)
        showMainView()
        compose.onNodeWithContentDescription("Équipe").performClick()
        compose.waitUntil(5_000) { exists("Sophie Leroy") }
        tapWindow(compose.onNodeWithText("Sophie Leroy"))
        tapWindow(compose.onNodeWithText("Appeler"))
        // The app catches that failure, shows this toast and closes the call dialog instead of
        // crashing.
        assertEquals("Aucune application ne peut ouvrir cette destination d’appel.", ShadowToast.getTextOfLatestToast())
        assertFalse(exists("Appeler"))
    }

    @Test
    fun residentsGivenAfterTheListShowsAreListed() {
        // The list is first composed empty and only then given residents, so this checks that it
        // recomposes from the new state value.
        val residents = mutableStateOf(emptyList<Resident>())
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent { ResidentsListView(residents = residents.value) }
        compose.waitForIdle()
        residents.value = residentsTest
        compose.waitUntil(5_000) { exists("John Doe") }
        close(controller)
    }
}
