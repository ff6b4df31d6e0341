package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.TabletRoomScreen
import healthcall.stubs.StubServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

private const val LEA = "HC_V2|1234|3f6e2b90-1c4d-4e7a-8b25-000000000001"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1280dp-h800dp", shadows = [TabletPlannedTechScreenTest.BadgePhone::class])
class TabletPlannedTechScreenTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private lateinit var server: StubServer

    /** The caregiver's phone held to the reader answers the badge SELECT with [payload]. */
    @Implements(IsoDep::class)
    class BadgePhone : ShadowIsoDep() {
        @Implementation
        public override fun transceive(data: ByteArray): ByteArray = payload.toByteArray() + byteArrayOf(0x90.toByte(), 0x00)
        companion object { var payload = "" }
    }

    @Before
    fun setUp() {
        server = TestServer.fresh()
        // FileProvider caches the files dir of an earlier test; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(compose.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(compose.activity)).setEnabled(true)
    }

    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); has(text) }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The room's screen, Léa checked in by badge, then its maintenance action. */
    private fun openMaintenance(room: String, resident: String) {
        compose.setContent { HealthcallTheme(false) { TabletRoomScreen(room, "7a1d0c3e-5b2f-4c8a-9e61-000000000$room", "525287") } }
        waitFor(resident)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100))
        BadgePhone.payload = LEA
        val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
            .invoke(null, byteArrayOf(1, 2, 3, 4), intArrayOf(3 /* ISO_DEP */), arrayOf(Bundle()), 0L) as Tag
        shadowOf(NfcAdapter.getDefaultAdapter(compose.activity)).dispatchTagDiscovered(tag)
        // the actions need Léa among the present staff, which the header shows once the presences are reloaded
        waitFor("présent(e) dans la chambre")
        compose.waitUntil(15_000) { !has("Aucun soignant présent") }
        // The actions may still be sliding in: a tap that lands beside the button is tried again.
        compose.waitUntil(15_000) { runCatching { click("Maintenance") }.isSuccess }
    }

    /** Checks [task], confirms the batch and presses "Terminer" on its only step. */
    private fun validate(task: String) {
        waitFor(task)
        click(task)
        click("Valider (1)")
        click("Valider")
        waitFor("Validation 1 sur 1")
        click("Terminer")
    }

    @Test
    fun theRoomsTechnicalTasksAreListedByCategoryAndPriority() {
        openMaintenance("101", "Marc-André Lefort")
        waitFor("Ampoule de la liseuse grillée")
        assertTrue(has("Électricité (1)") && has("Moyenne"))
        assertTrue(server.state.requests("/mob/soinsplan").any { it.query["roomNumber"] == "101" })
    }

    @Test
    fun aValidatedTaskIsAuthorizedThenClosedAndLeavesTheList() {
        openMaintenance("101", "Marc-André Lefort")
        validate("Ampoule de la liseuse grillée")
        waitFor("Maintenance validée")
        val paths = server.state.requests().map { it.path }
        assertTrue(paths.indexOfFirst { it.startsWith("/tab/authorization") } < paths.indexOfFirst { it.startsWith("/mob/validtech") })
        assertEquals(listOf("tech-101-a"), server.state.validatedTechIds())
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
        waitFor("Un commentaire est obligatoire pour cette tâche.")
        compose.onNodeWithContentDescription("Dicter un commentaire").performClick()
        compose.onNodeWithContentDescription("Enregistrer la voix").performClick()
        waitFor("Maintenance chambre 201")
        click("Terminer")
        waitFor("Une photo est obligatoire pour cette tâche.")
        assertEquals(0, server.state.requests("/mob/validtech").size)

        compose.onNodeWithContentDescription("Prendre une photo").performClick()
        PhoneSession.takePicture(compose.activity)
        waitFor("Photo associée")
        click("Terminer")
        waitFor("Maintenance validée")
        val closure = server.state.validation("tech-201-a")!!
        assertTrue(closure, listOf("Maintenance chambre 201", "wavetech-", "phototech-").all { it in closure })
    }
}
