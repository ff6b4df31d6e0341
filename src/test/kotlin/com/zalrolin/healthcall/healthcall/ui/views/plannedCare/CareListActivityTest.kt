/*
 * Robolectric tests drive the planned-care screen against the PhoneSession stub server and check
 * both the Compose tree and the server's recorded state. Each test starts a fresh session and
 * opens CareListActivity through an ActivityController, which it keeps in `opened` so the `@After`
 * hook can close it. A care can only be picked after a presence badge intent has been delivered
 * and the view model reports the user present. The tests then pick a care, validate it, dictate a
 * comment, take a photo and finish. The three waiting helpers share one rule: every poll first
 * lets PhoneSession run pending work, so server answers and toasts show up.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

import android.app.Activity
import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.ui.close
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The fixed `w411dp-h891dp` screen size gives every test the same layout, so the header button and
 * the care rows can be found and clicked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CareListActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun text(id: Int) = app.getString(id)
    /**
     * Polls `condition` until it holds or `ms` runs out; waitUntil throws on timeout.
     * PhoneSession.idle() runs before each check so queued server answers reach the screen between
     * polls.
     */
    private fun until(ms: Long = 5_000, condition: () -> Boolean) = compose.waitUntil(ms) { PhoneSession.idle(); condition() }
    /**
     * Uses onAllNodes, so a missing label gives false instead of an assertion error. Matching is
     * by substring, so "Soin chambre 102" also matches a longer comment text.
     */
    private fun exists(label: String) = compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /** The validate button of the header: the one clickable node without a text or a description. */
    private val unlabelled = hasClickAction() and SemanticsMatcher("no label") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }

    private var opened: ActivityController<out Activity>? = null

    /** ui.close idles the main looper once the screen is gone, so the next test here gets idle. */
    @After
    fun closeActivity() {
        opened?.let { close(it) }
    }

    @Test
    fun caresAreValidatedInTheRoomWithCommentDictationAndTheRequiredPhoto() {
        // Each test needs its own stub server, because its state (presence, validations, uploads)
        // is what the assertions read.
        val server = PhoneSession.start()
        // Both permissions are granted up front so the camera and dictation buttons act at once
        // rather than asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val jeanne = Entity("648074def4c0c51953019cd5", "Jeanne Dubois", "", EntityType.RESIDENT, roomNumber = "102")
        // setup() takes the activity through create, start, resume and visible, so the list starts
        // loading straight away. The resident travels as the "ENTITY" extra.
        val controller = Robolectric.buildActivity(CareListActivity::class.java,
            Intent(app, CareListActivity::class.java).putExtra("ENTITY", jeanne)).setup().also { opened = it }

        // /mob/resident then /mob/soinsplan: the room's care is listed
        until { exists("Aide à la toilette") }
        // not in the room (/mob/presence): a tap only tells so
        compose.onNodeWithText("Aide à la toilette").performClick()
        // Before any badge is read the care is not opened; the only effect of the tap is this
        // toast.
        until { ShadowToast.getTextOfLatestToast() == text(R.string.not_present_with_resident) }

        // the room's presence badge, read by the screen in front
        controller.newIntent(PhoneSession.tagIntent("04B0000000010B"))
        // ViewModelProvider on the activity returns the instance already held in that activity's
        // ViewModelStore, so the test reads the same `isUserPresent` that the screen uses.
        val model = ViewModelProvider(controller.get())[CareListViewModel::class.java]
        // Advances PhoneSession by 1 on every poll, so time-driven work, including the presence
        // answer, can run until the flag turns true.
        until { PhoneSession.advance(1); model.isUserPresent.value }
        // The server recorded code 1234 as present in room 102, which shows the badge read reached
        // /mob/presence.
        assertEquals(listOf("1234"), server.state.presentCodes("102"))
        compose.onNodeWithText("Aide à la toilette").performClick()
        // Opens validation of the selected care through the unlabelled header button described
        // above.
        compose.onNode(unlabelled).performClick()

        // dictation (/mob/wavecare) fills the comment
        until { exists(text(R.string.terminer)) }
        compose.onNodeWithContentDescription(text(R.string.dictate_comment)).performClick()
        compose.onNodeWithContentDescription(text(R.string.record_voice)).performClick()
        // Dictation takes longer than other steps, so this wait gets 10 s instead of the default 5
        // s.
        until(10_000) { exists("Soin chambre 102") }

        // this care asks for a photo: the server refuses it without one
        compose.onNodeWithText(text(R.string.terminer)).performClick()
        // The refusal only shows as a toast. Nothing on screen changes, so the toast text is what
        // the test waits for.
        until { ShadowToast.getTextOfLatestToast() == text(R.string.planned_care_error) }
        // A refused validation must leave no validated care on the server.
        assertTrue(server.state.validatedCareIds().isEmpty())

        // the photo (/mob/photocare), then the care is validated and leaves the list
        compose.onNodeWithContentDescription(text(R.string.take_photo)).performClick()
        // PhoneSession stands in for the camera result on this activity, which starts the
        // /mob/photocare upload.
        PhoneSession.takePicture(controller.get())
        until { server.state.uploadNames().any { it.startsWith("photocare-") } }
        // one photo per care: the camera button goes once it is there
        until { compose.onAllNodes(hasContentDescription(text(R.string.take_photo))).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(text(R.string.terminer)).performClick()
        until { server.state.validatedCareIds() == listOf("care-102-a") }
        val closure = server.state.validation("care-102-a")!!
        // The closure body is passed as the failure message, so a failing run shows exactly what
        // was sent. It must hold the dictated text, a `photo` field naming the photocare upload,
        // and a .wav audio reference.
        assertTrue(closure, closure.contains("Soin chambre 102") && closure.contains("\"photo\":\"photocare-") && closure.contains(".wav"))
        until { !exists("Aide à la toilette") }
    }

    @Test
    fun backToTheValidatedCareDoesNotSendTheAudioDictatedOnTheNextOne() {
        val server = PhoneSession.start()
        // Only audio is granted, because this flow dictates but never takes a photo.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val marc = Entity("648073abc4c0c51953019cd4", "Marc-André Lefort", "", EntityType.RESIDENT, roomNumber = "101")
        val controller = Robolectric.buildActivity(CareListActivity::class.java,
            Intent(app, CareListActivity::class.java).putExtra("ENTITY", marc)).setup().also { opened = it }
        until { exists("Prise de tension") }
        // The badge is sent before the presence wait, as in the first test, so that the care can
        // be selected.
        controller.newIntent(PhoneSession.tagIntent("04B0000000010A"))
        val model = ViewModelProvider(controller.get())[CareListViewModel::class.java]
        until { PhoneSession.advance(1); model.isUserPresent.value }
        compose.onNodeWithText("Prise de tension").performClick()
        // The medication section is matched by substring and without regard to case, so any label
        // containing the resource text will do.
        compose.onNodeWithText(text(R.string.medication), substring = true, ignoreCase = true).performClick()
        until { exists("Paracétamol 1 g") }
        compose.onNodeWithText("Paracétamol 1 g").performClick()
        compose.onNode(unlabelled).performClick()

        // the first care is validated, the second one gets a dictated comment
        until { exists(text(R.string.suivant)) }
        compose.onNodeWithText(text(R.string.suivant)).performClick()
        until { exists(text(R.string.terminer)) }
        // After Suivant exactly one care has been validated. This is the baseline for checking the
        // resend below.
        assertEquals(1, server.state.validatedCareIds().size)
        compose.onNodeWithContentDescription(text(R.string.dictate_comment)).performClick()
        compose.onNodeWithContentDescription(text(R.string.record_voice)).performClick()
        until(10_000) { exists("Soin chambre 101") }

        // back on the first care, sent again: without the second one's audio
        compose.onNodeWithText(text(R.string.back)).performClick()
        until { exists(text(R.string.suivant)) }
        compose.onNodeWithText(text(R.string.suivant)).performClick()
        // the server refuses it, already validated: the request tells what was sent
        until { ShadowToast.getTextOfLatestToast() == text(R.string.planned_care_error) }
        // The last /mob/validcare request is the resend of the first care. Its body must carry no
        // .wav, because the dictation belonged to the second care.
        assertFalse(server.state.requests("/mob/validcare").last().body.contains(".wav"))
    }

    @Test
    fun aPresenceBadgeReadOnTheScreenOpenedWithoutAResidentIsRecorded() {
        val server = PhoneSession.start()
        // No "ENTITY" extra is given, so the screen has no resident when the badge arrives.
        val controller = Robolectric.buildActivity(CareListActivity::class.java,
            Intent(app, CareListActivity::class.java)).setup().also { opened = it }
        controller.newIntent(PhoneSession.tagIntent("04B0000000020A"))
        // the presence answer reaches the screen's callback
        until { PhoneSession.advance(1); ShadowLog.getLogsForTag("NFCDEBUG").any { it.msg == "Call load is user present" } }
        assertEquals(listOf("1234"), server.state.presentCodes("201"))
    }
}
