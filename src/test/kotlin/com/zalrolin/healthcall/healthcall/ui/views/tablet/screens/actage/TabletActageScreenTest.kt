/*
 * Robolectric tests of the actage screen, which lists a resident's acts and records one with a
 * comment and, when required, a photo. Most tests compose the screen directly with LEA's phone
 * UUID, code and name and a resident copied to a set id and room 101. They read which closing
 * callback fired from closedBy. The photo test instead goes through the room screen and a badge
 * check-in. All waits idle the main looper so HTTP callbacks run. The camera is answered through
 * the activity result, with a file the test writes itself.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actage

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
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.data.datasource.mockResident
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.TabletRoomScreen
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.BadgePhone
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.checkInAndOpen
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.enableNfc
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.hostRules
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private const val TABLET = "7a1d0c3e-5b2f-4c8a-9e61-000000000101"
private const val CLIENT = "525287"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1280dp-h800dp", shadows = [BadgePhone::class])
class TabletActageScreenTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = hostRules(compose)

    /**
     * The server is built with each test instance, and JUnit creates a new instance for every
     * test.
     */
    private val server = TestServer.fresh()
    /**
     * This is the fixture resident, with room 101 and the same id the room test checks for
     * absence.
     */
    private val resident = mockResident.copy(id = "648073abc4c0c51953019cd4", room = "101")
    /**
     * Whichever of the back, completed or presence callbacks fires sets this; null means the
     * screen is still open.
     */
    private var closedBy: String? = null

    private fun open() = compose.setContent {
        // Each of the first three callbacks writes its own label into closedBy; the fourth does
        // nothing.
        TabletActageScreen(
            TABLET, CLIENT, "3f6e2b90-1c4d-4e7a-8b25-000000000001", "1234",
            "Léa Martin", resident, emptyList(),
            { closedBy = "back" }, { closedBy = "completed" }, { closedBy = "presence" }, {},
        )
    }

    /** The room 101's screen, Léa checked in by badge, then its actage action. */
    private fun openFromRoom() {
        // FileProvider caches the files dir of an earlier test; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Only this path scans a badge, so NFC is enabled here rather than for every test.
        enableNfc(compose.activity)
        compose.setContent { HealthcallTheme(false) { TabletRoomScreen("101", TABLET, CLIENT) } }
        waitFor("Marc-André Lefort")
        // This waits up to 20 s for a presence, then retries the tap until the Actage button takes
        // it.
        compose.checkInAndOpen("Actage")
    }

    // The HTTP callbacks are posted to the main looper, which compose only runs on new frames.
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Polling lasts up to 20 s, after which waitUntil throws and fails the test.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitFor(text: String) = waitUntil { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsTheActsOfTheResident() {
        open()
        waitFor("Soin de plaie")
        listOf("Change", "Aide au repas", "Mobilisation").forEach { compose.onNodeWithText(it).assertExists() }
        // Loading the list costs exactly one enactment request.
        assertEquals(1, server.state.requests("/mob/enactment").size)
    }

    @Test
    fun loadErrorShowsARetryThatWorks() {
        // This property sets the mobile API URL, which is separate from the tablet one. The
        // loopback address makes the first load fail.
        System.setProperty("healthcall.api.url", "http://127.0.0.1:1/api")
        open()
        waitFor("Impossible de charger les actages.")
        System.setProperty("healthcall.api.url", server.mobileBaseUrl)
        // One tap is enough here, since the button is already shown together with the error text.
        compose.onNodeWithText("Réessayer").performClick()
        waitFor("Soin de plaie")
    }

    @Test
    fun recordsTheActWithItsCommentAndRequiredPhoto() {
        openFromRoom()
        waitFor("Soin de plaie")
        compose.onNodeWithText("Soin de plaie").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Pansement refait")
        compose.onNodeWithText("Valider").performClick()
        // Without a photo the act is refused and nothing reaches the server.
        waitFor("Une photo est obligatoire pour cet actage.")
        assertTrue(server.state.actsRecorded().isEmpty())

        takePhoto()
        // The photo's thumbnail shows once the activity result has been handled.
        waitUntil { compose.onAllNodes(hasContentDescription("Photo associée")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Valider").performClick()
        waitFor("L'actage a été enregistré pour Marc-André Lefort.")
        // After saving, the screen hands back to the room, whose light action shows again.
        listOf("Actage validé", "Lumière").forEach { compose.onNodeWithText(it).assertExists() }
        val act = server.state.actsRecorded().single()
        // The message argument prints the whole recorded act when a field is missing.
        assertTrue(act, listOf("\"soin\":\"Soin de plaie\"", "\"commentaire\":\"Pansement refait\"", "\"by\":\"Léa Martin\"").all { it in act })
        // The act's photo field must equal the single file name the server received.
        assertTrue(act, "\"photo\":\"${server.state.uploadNames().single()}\"" in act)
    }

    @Test
    fun leavingMidwayAsksAndAbandoningRecordsNothing() {
        open()
        waitFor("Aide au repas")
        compose.onNodeWithText("Aide au repas").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Mange peu")
        compose.onNodeWithText("Retour").performClick()
        compose.onNodeWithText("Abandonner l'actage ?").assertExists()
        // The dialog on its own closes nothing.
        assertEquals(null, closedBy)
        compose.onNodeWithText("Abandonner").performClick()
        assertEquals("back", closedBy)
        // Abandoning sends no request to the act recording path.
        assertTrue(server.state.requests("/mob/actionactage").isEmpty())
    }

    // The camera answers through the activity result: the test fills the file it was given.
    private fun takePhoto() {
        val activity = compose.activity
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription(activity.getString(R.string.take_photo)).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The URI given to the camera app names the file. Its last segment is the file's name in
        // the app's external Pictures directory.
        val uri: Uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The test writes 64 bytes, 0 to 63, so the file exists and is not empty when the result
        // arrives.
        File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!).writeBytes(ByteArray(64) { it.toByte() })
        // With EXTRA_OUTPUT the image lives in the file, so the returned intent carries nothing.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
    }
}
