/*
 * Checks what a tap on a call card of the main view opens. A call with no resident shows a toast,
 * a call with one resident opens ActionActivity straight away, and one with several opens a picker
 * dialog. The tall window qualifier keeps every card on screen for the taps. Server state is
 * changed through PhoneSession.post. openedFor takes each launch off the queue and returns the
 * ENTITY name it carries. CallDialogDispatcher is also fed a one-resident list directly, to show
 * that a picker of one skips the dialog.
 */
package com.zalrolin.healthcall.healthcall.ui.views.call

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.services.CallDialogDispatcher
import com.zalrolin.healthcall.healthcall.ui.closeMainViews
import com.zalrolin.healthcall.healthcall.ui.showMainView
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import com.zalrolin.healthcall.healthcall.ui.views.action.ActionActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CallViewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After
    fun close() = closeMainViews()

    private lateinit var activity: ComponentActivity
    /**
     * Substring match that returns false instead of failing when no node contains the label, so it
     * can be polled.
     */
    private fun exists(label: String) = compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()
    // The address line: a tap there is a tap on the card, not on one of its residents.
    private fun tapCard(room: String) = compose.onNodeWithText("Chambre $room", substring = true, useUnmergedTree = true).performClick()
    /**
     * Consumes the next started intent and fails unless it targets ActionActivity, so each call
     * checks exactly one launch.
     */
    private fun openedFor(): String {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ActionActivity::class.java.name, started.component?.className)
        return started.getParcelableExtra("ENTITY", Entity::class.java)!!.name
    }

    @Test
    fun aCallCardOpensItsResidentsActionsOrAPickerOrSaysThereIsNone() {
        // Sophie Leroy works in Rez and Etage 1: she sees the calls of 102 and 201
        val server = PhoneSession.start("4321")
        activity = showMainView()
        compose.waitUntil(5_000) { exists("Jeanne Dubois") && exists("Chambre 201") }

        // the open door of 201 concerns no resident
        tapCard("201")
        compose.waitUntil(5_000) { PhoneSession.advance(0); ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_resident_associated_to_call) }

        // the call of 102 concerns Jeanne Dubois alone
        tapCard("102")
        assertEquals("Jeanne Dubois", openedFor())

        // once it is closed, a backup in 102 concerns both its residents: a picker
        PhoneSession.post(server, "/mob/actionactage/${PhoneSession.PHONE}", """{"code":"1234","number":"102","soin":"Change"}""")
        PhoneSession.post(server, "/mob/backup/${PhoneSession.PHONE}?clientNumber=525287", """{"room":"102"}""")
        // Each poll runs ten seconds of main-looper time, so work the view schedules can bring in
        // the backup call with both residents.
        compose.waitUntil(5_000) { PhoneSession.advance(10); exists("Louis Moreau") }
        tapCard("102")
        compose.waitUntil(5_000) { exists(app.getString(R.string.choose_resident)) }
        // Matched inside the dialog only, because Louis Moreau's name also shows on the card
        // behind it.
        compose.onNode(hasText("Louis Moreau") and hasAnyAncestor(isDialog())).performClick()
        assertEquals("Louis Moreau", openedFor())

        // a room's single resident sent to the picker (a presence badge in 102 with one left) opens directly
        CallDialogDispatcher.sendDialogCall(listOf(Entity("648074def4c0c51953019cd5", "Jeanne Dubois", "", EntityType.RESIDENT, roomNumber = "102")))
        // peek leaves the intent queued, so openedFor can take it and check it.
        compose.waitUntil(5_000) { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("Jeanne Dubois", openedFor())
    }
}
