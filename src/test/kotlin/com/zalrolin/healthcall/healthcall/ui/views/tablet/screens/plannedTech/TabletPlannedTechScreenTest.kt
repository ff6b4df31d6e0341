/*
 * Drives the tablet room screen's maintenance flow under Robolectric, in French at 1280 by 800 dp
 * with the BadgePhone shadow, against a stub server set up before each test. Each test puts one
 * room's screen on, waits for its resident, checks in and opens Maintenance through the shared
 * helpers, then works the UI by visible text or content description. validate takes one task
 * through its batch screens. The assertions read the server's recorded requests and stored
 * closures as well as the UI, so they also fix which calls the app makes and in what order.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import android.Manifest
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.TabletRoomScreen
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.BadgePhone
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.checkInAndOpen
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.enableNfc
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.hostRules
import healthcall.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1280dp-h800dp", shadows = [BadgePhone::class])
class TabletPlannedTechScreenTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = hostRules(compose)

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = TestServer.fresh()
        // FileProvider caches the files dir of an earlier test; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        enableNfc(compose.activity)
    }

    /**
     * True when any node shows the text as a substring or has it as content description. It
     * asserts nothing, so it serves both as a wait condition and as a plain check.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Robolectric's paused main looper runs posted work only when idled, so each poll idles it
     * before looking. If the text never shows, the 15 s limit fails the test with a timeout.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); has(text) }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The room's screen, Léa checked in by badge, then its maintenance action. */
    private fun openMaintenance(room: String, resident: String) {
        // The second argument ends in the room number, so room 101 gives an id ending in
        // 000000000101.
        compose.setContent { HealthcallTheme(false) { TabletRoomScreen(room, "7a1d0c3e-5b2f-4c8a-9e61-000000000$room", "525287") } }
        waitFor(resident)
        compose.checkInAndOpen("Maintenance")
    }

    /** Checks [task], confirms the batch and presses "Terminer" on its only step. */
    private fun validate(task: String) {
        waitFor(task)
        click(task)
        click("Valider (1)")
        click("Valider")
        // Waits until the single step's screen is composed, so the click on Terminer does not land
        // before it exists.
        waitFor("Validation 1 sur 1")
        click("Terminer")
    }

    @Test
    fun theRoomsTechnicalTasksAreListedByCategoryAndPriority() {
        openMaintenance("101", "Marc-André Lefort")
        waitFor("Ampoule de la liseuse grillée")
        assertTrue(has("Électricité (1)") && has("Moyenne"))
        // Also checks that the list came from the planned-care route queried by room number rather
        // than by resident id.
        assertTrue(server.state.requests("/mob/soinsplan").any { it.query["roomNumber"] == "101" })
    }

    @Test
    fun aValidatedTaskIsAuthorizedThenClosedAndLeavesTheList() {
        openMaintenance("101", "Marc-André Lefort")
        validate("Ampoule de la liseuse grillée")
        waitFor("Maintenance validée")
        val paths = server.state.requests().map { it.path }
        // The authorization call must come before the first validtech call. The server records
        // paths without their /api prefix, so they compare as /tab/... and /mob/....
        assertTrue(paths.indexOfFirst { it.startsWith("/tab/authorization") } < paths.indexOfFirst { it.startsWith("/mob/validtech") })
        assertEquals(listOf("tech-101-a"), server.state.validatedTechIds())
        // Back on the presence page, reopening Maintenance fetches the list again, and the closed
        // task must be gone from it.
        click("Retour à la page de présence")
        waitFor("Lumière")
        click("Maintenance")
        waitFor("Aucune tâche de maintenance pour ce résident.")
    }

    @Test
    fun aRequiredCommentAndPhotoAreDictatedTakenAndSentWithTheValidation() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        openMaintenance("201", "Marie Petit")
        validate("Robinet du lavabo qui fuit")
        // This task requires a comment, so the app asks for one before it sends anything.
        waitFor("Un commentaire est obligatoire pour cette tâche.")
        compose.onNodeWithContentDescription("Dicter un commentaire").performClick()
        compose.onNodeWithContentDescription("Enregistrer la voix").performClick()
        // The server's wavetech reply reads "Maintenance chambre 201 : note vocale de …" and fills
        // the comment, so this text shows the dictation went through.
        waitFor("Maintenance chambre 201")
        click("Terminer")
        waitFor("Une photo est obligatoire pour cette tâche.")
        // There is still no validtech request, which proves the required photo is checked in the
        // app before the server is called.
        assertEquals(0, server.state.requests("/mob/validtech").size)

        compose.onNodeWithContentDescription("Prendre une photo").performClick()
        PhoneSession.takePicture(compose.activity)
        waitFor("Photo associée")
        click("Terminer")
        waitFor("Maintenance validée")
        // The server's closure copies the comment, photo and audio fields of the validtech
        // request, and it names uploads after their route. So the closure must hold the dictated
        // text, a phototech upload and a wavetech recording.
        val closure = server.state.validation("tech-201-a")!!
        assertTrue(closure, listOf("Maintenance chambre 201", "wavetech-", "phototech-").all { it in closure })
    }
}
