/*
 * Robolectric tests of the planned-care roadmap reached from a room screen. They cover listing and
 * filtering a resident's cares, validating one with a typed comment, and validating one that needs
 * a photo, together with a voice note. openRoadmap composes the room screen, checks LEA in by
 * badge and opens the roadmap, so NFC is enabled before each test. Waits idle the main looper
 * while polling for up to 15 s. Assertions read the stub server's recorded requests, uploads and
 * validations.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.TabletRoomScreen
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.BadgePhone
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.checkInAndOpen
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.enableNfc
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.hostRules
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * This is the phone UUID from LEA's badge; the plan and voice upload paths end with it.
 */
private const val PHONE = "3f6e2b90-1c4d-4e7a-8b25-000000000001"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1280dp-h800dp", shadows = [BadgePhone::class])
class TabletPlannedCareScreenTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = hostRules(compose)

    private val server = TestServer.fresh()

    @Before
    fun setUp() {
        enableNfc(compose.activity)
    }

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // The HTTP callbacks are posted to the main looper, which compose only runs on new frames.
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun waitFor(text: String) = until { has(text) }
    /**
     * Each text is tapped in turn, once, with no retry, so every label must already be on screen.
     */
    private fun click(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).performClick() }
    /**
     * This takes a string resource id and taps the node whose content description is that string.
     */
    private fun tap(description: Int) = compose.onNodeWithContentDescription(compose.activity.getString(description)).performClick()

    /** The room screen of [room], Léa checked in by badge, then its roadmap action (the room's one resident, or Jeanne Dubois). */
    private fun openRoadmap(room: String = "101") {
        // The tablet id ends with the room number: room 101 gives …000000000101, the TABLET id the
        // other screen tests use.
        compose.setContent { HealthcallTheme(false) { TabletRoomScreen(room, "7a1d0c3e-5b2f-4c8a-9e61-000000000$room", "525287") } }
        // The roadmap label is already on the room screen before anyone checks in.
        waitFor("Feuille de route")
        compose.checkInAndOpen("Feuille de route")
        // Room 102 lists more than one resident, and the chosen name appears on several nodes, so
        // the last one is tapped.
        if (room == "102") compose.onAllNodesWithText("Jeanne Dubois").onLast().performClick()
    }

    @Test
    fun theResidentsPlannedCaresAreListedWithTheFilter() {
        openRoadmap()
        waitFor("Paracétamol 1 g")
        assertTrue(has("Prise de tension"))
        // The plan request for LEA's phone carries the resident id as its id query parameter.
        assertEquals("648073abc4c0c51953019cd4", server.state.requests("/mob/soinsplan/$PHONE").single().query["id"])
        // The filter label appears more than once, and the first match is the one tapped.
        compose.onAllNodesWithText("Médication")[0].performClick()
        // The list changes only after a recomposition, so the wait polls until the care outside
        // the filter is gone.
        until { !has("Prise de tension") }
        assertTrue(has("Paracétamol 1 g"))
    }

    @Test
    fun aCareValidatedWithACommentLeavesTheList() {
        openRoadmap()
        waitFor("Prise de tension")
        // The steps pick the care, open validation for the one selected, then confirm.
        click("Prise de tension", "Valider (1)", "Valider")
        compose.onNode(hasSetTextAction()).performTextInput("Tension 12/8")
        click("Terminer")
        waitFor("Retour aux résidents")
        // Dropping the last path segment groups requests by endpoint, so "/tab/authorization/x"
        // compares as "/tab/authorization". The list keeps their order.
        val sent = server.state.requests().map { it.path.substringBeforeLast('/') }.filter { it == "/tab/authorization" || it == "/mob/validcare" }
        // Authorization is asked first and the validation follows it, each exactly once.
        assertEquals(listOf("/tab/authorization", "/mob/validcare"), sent)
        assertTrue(server.state.validation("care-101-b")!!.contains("\"comment\":\"Tension 12/8\""))

        click("Retour aux résidents")
        // The tap is retried until the roadmap button is back on the room screen.
        until { runCatching { click("Feuille de route") }.isSuccess }
        waitFor("Paracétamol 1 g")
        // The validated care no longer comes back in the list.
        assertFalse(has("Prise de tension"))
    }

    @Test
    fun aRequiredPhotoIsAskedForThenTheDictationAndThePhotoGoWithTheValidation() {
        // Both permissions are granted up front, so neither dictation nor the camera asks at run
        // time.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        openRoadmap("102")
        waitFor("Aide à la toilette")
        click("Aide à la toilette", "Valider (1)", "Valider")
        tap(R.string.dictate_comment)
        tap(R.string.record_voice)
        waitFor("Soin chambre 102 : note vocale")
        // The recorded voice was uploaded once to the wave path of LEA's phone before the note's
        // text showed.
        assertEquals(1, server.state.requests("/mob/wavecare/$PHONE").size)
        click("Terminer")
        waitFor("Une photo est obligatoire pour cette tâche.")
        // A missing photo blocks validation before any request to the validation path.
        assertTrue(server.state.requests("/mob/validcare").isEmpty())

        // The camera answers through the activity result: the test fills the file it was given.
        tap(R.string.take_photo)
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        val uri: Uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(compose.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!).writeBytes(ByteArray(64) { it.toByte() })
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        until { compose.onAllNodes(hasContentDescription("Photo associée")).fetchSemanticsNodes().isNotEmpty() }
        // The photo is uploaded on its own, under a name starting with photocare-, before Terminer
        // is tapped.
        val photo = server.state.uploadNames().single { it.startsWith("photocare-") }
        click("Terminer")
        // The list of validated care ids must be exactly this one id.
        until { server.state.validatedCareIds() == listOf("care-102-a") }
        val closure = server.state.validation("care-102-a")!!
        // The closure holds the note text, the uploaded photo's name and a .wav reference.
        assertTrue(closure, "Soin chambre 102" in closure && "\"photo\":\"$photo\"" in closure && ".wav" in closure)
    }
}
