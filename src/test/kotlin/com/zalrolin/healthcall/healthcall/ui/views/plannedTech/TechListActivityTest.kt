/*
 * Robolectric tests drive the planned-tech (maintenance task) screen against the PhoneSession stub
 * server, on the same pattern as the care tests. A task is picked only after a badge intent marks
 * the user present. Closing it needs both a dictated comment and a photo, and the Terminer button
 * stays disabled until both exist. The last test builds the view model directly and swaps the
 * server's answer through TestServer.answering to check how a malformed presence reply is handled.
 * Activities opened through controllers are kept in `opened` and closed by PhoneSession.close
 * after each test.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

import android.app.Activity
import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.json
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TechListActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun text(id: Int) = app.getString(id)
    /**
     * Each poll calls PhoneSession.idle() before testing the condition, so posted server answers
     * are processed. It throws if `ms` passes first.
     */
    private fun until(ms: Long = 5_000, condition: () -> Boolean) = compose.waitUntil(ms) { PhoneSession.idle(); condition() }
    private fun exists(label: String) = compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /** The validate button of the header: the one clickable node without a text or a description. */
    private val unlabelled = hasClickAction() and SemanticsMatcher("no label") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }

    /**
     * Kept so `closeActivity` can close the screen even when a test fails after opening it.
     */
    private var opened: ActivityController<out Activity>? = null

    @After
    fun closeActivity() {
        opened?.let { PhoneSession.close(it) }
    }

    @Test
    fun aTaskNeedingCommentAndPhotoIsClosedInTheRoom() {
        val server = PhoneSession.start()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val marie = Entity("648076bbf4c0c51953019cd7", "Marie Petit", "", EntityType.RESIDENT, roomNumber = "201")
        val controller = Robolectric.buildActivity(TechListActivity::class.java,
            Intent(app, TechListActivity::class.java).putExtra("ENTITY", marie)).setup().also { opened = it }

        // /mob/resident then /mob/soinsplan: the room's task is listed; away from the room it cannot be picked
        until { exists("Robinet du lavabo qui fuit") }
        compose.onNodeWithText("Robinet du lavabo qui fuit").performClick()
        // Away from the room the tap only raises this toast, and the task stays unselected.
        until { ShadowToast.getTextOfLatestToast() == text(R.string.not_present_with_resident) }

        controller.newIntent(PhoneSession.tagIntent("04B0000000020A"))
        val model = ViewModelProvider(controller.get())[TechListViewModel::class.java]
        // Moves PhoneSession forward by 1 on each poll until the screen's own view model (the same
        // store instance) reports presence.
        until { PhoneSession.advance(1); model.isUserPresent.value }
        compose.onNodeWithText("Robinet du lavabo qui fuit").performClick()
        compose.onNode(unlabelled).performClick()

        // comment and photo are both required: closing waits for them
        until { exists(text(R.string.terminer)) }
        // With neither a comment nor a photo, closing is blocked at the button itself rather than
        // refused by the server.
        compose.onNodeWithText(text(R.string.terminer)).assertIsNotEnabled()
        compose.onNodeWithContentDescription(text(R.string.dictate_comment)).performClick()
        compose.onNodeWithContentDescription(text(R.string.record_voice)).performClick()
        until(10_000) { exists("Maintenance chambre 201") }
        // A comment alone is not enough: the button stays disabled until the photo is there too.
        compose.onNodeWithText(text(R.string.terminer)).assertIsNotEnabled()

        compose.onNodeWithContentDescription(text(R.string.take_photo)).performClick()
        PhoneSession.takePicture(controller.get())
        // Waits for an enabled Terminer node, which appears only once the photo has been taken and
        // attached.
        until { compose.onAllNodes(hasText(text(R.string.terminer)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(server.state.uploadNames().any { it.startsWith("phototech-") })
        compose.onNodeWithText(text(R.string.terminer)).performClick()
        until { server.state.validatedTechIds() == listOf("tech-201-a") }

        val closure = server.state.validation("tech-201-a")!!
        // The validation sent for tech-201-a must include the dictated text, the phototech upload
        // and a wavetech audio reference. Its body is shown as the message if the check fails.
        assertTrue(closure, closure.contains("Maintenance chambre 201") && closure.contains("phototech-") && closure.contains("wavetech-"))
        until { !exists("Robinet du lavabo qui fuit") }
    }

    @Test
    fun aPresenceBadgeReadOnTheScreenOpenedWithoutAResidentIsRecorded() {
        val server = PhoneSession.start()
        val controller = Robolectric.buildActivity(TechListActivity::class.java,
            Intent(app, TechListActivity::class.java)).setup().also { opened = it }
        // The screen has no "ENTITY" extra, yet the badge must still produce a presence record on
        // the server.
        controller.newIntent(PhoneSession.tagIntent("04B0000000010B"))
        // the presence answer reaches the screen's callback
        until { PhoneSession.advance(1); ShadowLog.getLogsForTag("NFCDEBUG").any { it.msg == "Call load is user present" } }
        assertEquals(listOf("1234"), server.state.presentCodes("102"))
    }

    @Test
    fun aPresenceAnswerThatIsNotAMapOfBooleansIsOnlyLogged() {
        PhoneSession.start()
        val marie = Entity("648076bbf4c0c51953019cd7", "Marie Petit", "", EntityType.RESIDENT, roomNumber = "201")
        // While the block runs, requests are answered by the given lambda. The wait therefore
        // stays inside it, so the failing answer is still in place when the request goes out.
        TestServer.answering({ it.json("""{"statusCode":403,"error":"Forbidden"}""") }) {
            // The view model is built directly with a resident and no activity, so only its
            // logging can show the outcome.
            TechListViewModel(marie).loadIsUserPresent()
            until { ShadowLog.getLogsForTag("TechListViewModel").any { it.msg.startsWith("Parsing error") } }
        }
    }
}
