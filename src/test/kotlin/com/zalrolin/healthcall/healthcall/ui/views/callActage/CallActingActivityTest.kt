/*
 * Runs CallActingActivity end to end against the stub. The acts of room 102 are fetched as the
 * action screen fetches them, and the screen is started through its own startActivity helper. An
 * act that needs a comment is then sent with a photo, and the stub's recorded state is checked. A
 * second screen, for a room the server does not know, shows that a refused act toasts the server's
 * message. until runs pending main-looper work on each poll, and the @After closes whichever
 * screen opened last.
 */
package com.zalrolin.healthcall.healthcall.ui.views.callActage

import android.app.Activity
import android.Manifest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.ActageInputType
import com.zalrolin.healthcall.healthcall.data.model.ActageItem
import com.zalrolin.healthcall.healthcall.data.model.CallStatus
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.data.model.createCall
import com.zalrolin.healthcall.healthcall.data.model.photoInputType
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import java.time.Duration
import java.time.LocalTime
import java.util.concurrent.CompletableFuture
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CallActingActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun text(id: Int) = app.getString(id)
    /**
     * Each poll first runs pending main-looper work, since network callbacks and toasts land there
     * and compose's wait does not always run them.
     */
    private fun until(ms: Long = 5_000, condition: () -> Boolean) = compose.waitUntil(ms) { PhoneSession.idle(); condition() }

    /**
     * Holds only the latest screen; the test closes the first one itself before the second
     * replaces it here.
     */
    private var opened: ActivityController<out Activity>? = null

    @After
    fun closeActivity() {
        opened?.let { PhoneSession.close(it) }
    }

    private val jeanne = Entity("648074def4c0c51953019cd5", "Jeanne Dubois", "", EntityType.RESIDENT, roomNumber = "102")

    /** The acting screen of a call in [room], started as the action screen starts it. */
    private fun open(room: String, acts: List<ActageItem>): ActivityController<CallActingActivity> {
        // A calling call for Jeanne alone; only the room differs between the two screens of the
        // test.
        val call = createCall(listOf(jeanne), CallStatus.CALLING, Duration.ofMinutes(4), "Chambre", 1, room,
            LocalTime.now(), "Rez-de-chaussée, aile A", "Rez", listOf(240L))
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        CallActingActivity.startActivity(caller, call, acts, jeanne)
        // startActivity needs an activity to start from, so a bare one is set up. The intent it
        // launched is then replayed into a CallActingActivity, so the extras are exactly those the
        // helper packs.
        return Robolectric.buildActivity(CallActingActivity::class.java, shadowOf(caller).nextStartedActivity).setup().also { opened = it }
    }

    @Test
    fun anActIsRecordedWithItsRequiredCommentAndAPhotoAndARefusalShowsItsMessage() {
        val server = PhoneSession.start()
        // Granted up front so no permission request stands between the camera tap and the capture
        // intent that takePicture expects.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // the acts of room 102 (/mob/enactment) and its call, as the action screen hands them over
        val acts = CompletableFuture<List<ActageItem>>()
        // The repository answers through callbacks. The future turns either answer into something
        // until can poll, and get rethrows a failure.
        GroovitRepository.getEnactmentList("102", { acts.complete(it) }, { acts.completeExceptionally(Exception(it)) })
        until { acts.isDone }
        // the server's photo codes: Change without photo, Soin de plaie with one required
        assertEquals(listOf(ActageInputType.DISABLED, ActageInputType.OPTIONAL, ActageInputType.REQUIRED, ActageInputType.OPTIONAL), acts.get().map { it.photoInputType })
        val controller = open("102", acts.get())

        // The picker first shows its default label; tapping it opens the list the act is chosen
        // from.
        compose.onNodeWithText(text(R.string.actage_default_value)).performClick()
        compose.onNodeWithText("Aide au repas").performClick()
        // this act needs a comment: the field says so and the act cannot be sent without one
        until { compose.onAllNodes(hasText(text(R.string.comment_label_mandatory))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.btn_sumit)).performScrollTo().assertIsNotEnabled()
        // The comment field is the only node with a text action, so it is found without a label; a
        // second such node would make onNode fail.
        compose.onNode(hasSetTextAction()).performTextInput("Repas pris en entier")
        // Typing the comment is all that enables submit, since the photo is still missing at this
        // point.
        compose.onNodeWithText(text(R.string.btn_sumit)).assertIsEnabled()

        // a photo (/mob/actagephoto), then the act (/mob/actionactage)
        compose.onNodeWithContentDescription(text(R.string.take_photo)).performScrollTo().performClick()
        PhoneSession.takePicture(controller.get())
        // one photo per act: the camera button goes once it is there
        until { compose.onAllNodes(hasContentDescription(text(R.string.take_photo))).fetchSemanticsNodes().isEmpty() }
        // Checked before the act is sent, so the photo upload must already have reached the stub.
        assertTrue(server.state.uploadNames().any { it.startsWith("actage-") })
        compose.onNodeWithText(text(R.string.btn_sumit)).performScrollTo().performClick()
        // Both the success toast and the finishing screen are required, so a toast followed by a
        // screen that stays open still fails.
        until { ShadowToast.getTextOfLatestToast() == text(R.string.actage_validated) && controller.get().isFinishing }

        // single() fails if the act was sent twice or not at all.
        val act = server.state.actsRecorded().single()
        // The act's JSON is matched by fragments: the chosen act, the typed comment, the uploaded
        // photo's name and Jeanne's id. The whole body is the failure message.
        assertTrue(act, listOf("\"soin\":\"Aide au repas\"", "Repas pris en entier", "\"photo\":\"actage-", "\"residentId\":\"648074def4c0c51953019cd5\"").all { it in act })
        // Once the act is recorded, 102 is gone from the stub's active call rooms.
        assertEquals(emptyList<String>(), server.state.activeCallRooms().filter { it == "102" })

        // an act the server refuses shows its message (here a call from an unknown room)
        PhoneSession.close(controller)
        // A lone act with needsComment false, so submit can be tapped without typing anything
        // first.
        val refused = open("999", listOf(ActageItem("Change", needsComment = false, photoType = "1", audio = false)))
        compose.onNodeWithText(text(R.string.btn_sumit)).performScrollTo().performClick()
        // The toast repeats the stub's refusal text as received, and the screen still finishes.
        until { ShadowToast.getTextOfLatestToast() == "Résident inconnu : 999" && refused.get().isFinishing }
    }
}
