package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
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
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.TabletRoomScreen
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

private const val PHONE = "3f6e2b90-1c4d-4e7a-8b25-000000000001"
private const val LEA = "HC_V2|1234|$PHONE"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1280dp-h800dp", shadows = [TabletPlannedCareScreenTest.BadgePhone::class])
class TabletPlannedCareScreenTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** The screen is shown in a plain ComponentActivity, which the app's manifest does not list. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private val server = TestServer.fresh()

    /** The phone held to the reader: it answers the SELECT of the badge AID with [payload]. */
    @Implements(IsoDep::class)
    class BadgePhone : ShadowIsoDep() {
        @Implementation
        public override fun transceive(data: ByteArray): ByteArray = payload.toByteArray() + byteArrayOf(0x90.toByte(), 0x00)
        companion object { var payload = "" }
    }

    @Before
    fun setUp() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(compose.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(compose.activity)).setEnabled(true)
    }

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // The HTTP callbacks are posted to the main looper, which compose only runs on new frames.
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun waitFor(text: String) = until { has(text) }
    private fun click(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).performClick() }
    private fun tap(description: Int) = compose.onNodeWithContentDescription(compose.activity.getString(description)).performClick()

    /** The room screen of [room], Léa checked in by badge, then its roadmap action (the room's one resident, or Jeanne Dubois). */
    private fun openRoadmap(room: String = "101") {
        compose.setContent { HealthcallTheme(false) { TabletRoomScreen(room, "7a1d0c3e-5b2f-4c8a-9e61-000000000$room", "525287") } }
        waitFor("Feuille de route")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100))
        BadgePhone.payload = LEA
        val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
            .invoke(null, byteArrayOf(1, 2, 3, 4), intArrayOf(3 /* ISO_DEP */), arrayOf(Bundle()), 0L) as Tag
        shadowOf(NfcAdapter.getDefaultAdapter(compose.activity)).dispatchTagDiscovered(tag)
        // The actions need Léa among the present staff, which the header shows once the presences are reloaded.
        until { has("présent(e) dans la chambre") && !has("Aucun soignant présent") }
        // The actions may still be sliding in: a tap that lands beside the button is tried again.
        until { runCatching { click("Feuille de route") }.isSuccess }
        if (room == "102") compose.onAllNodesWithText("Jeanne Dubois").onLast().performClick()
    }

    @Test
    fun theResidentsPlannedCaresAreListedWithTheFilter() {
        openRoadmap()
        waitFor("Paracétamol 1 g")
        assertTrue(has("Prise de tension"))
        assertEquals("648073abc4c0c51953019cd4", server.state.requests("/mob/soinsplan/$PHONE").single().query["id"])
        compose.onAllNodesWithText("Médication")[0].performClick()
        until { !has("Prise de tension") }
        assertTrue(has("Paracétamol 1 g"))
    }

    @Test
    fun aCareValidatedWithACommentLeavesTheList() {
        openRoadmap()
        waitFor("Prise de tension")
        click("Prise de tension", "Valider (1)", "Valider")
        compose.onNode(hasSetTextAction()).performTextInput("Tension 12/8")
        click("Terminer")
        waitFor("Retour aux résidents")
        val sent = server.state.requests().map { it.path.substringBeforeLast('/') }.filter { it == "/tab/authorization" || it == "/mob/validcare" }
        assertEquals(listOf("/tab/authorization", "/mob/validcare"), sent)
        assertTrue(server.state.validation("care-101-b")!!.contains("\"comment\":\"Tension 12/8\""))

        click("Retour aux résidents")
        until { runCatching { click("Feuille de route") }.isSuccess }
        waitFor("Paracétamol 1 g")
        assertFalse(has("Prise de tension"))
    }

    @Test
    fun aRequiredPhotoIsAskedForThenTheDictationAndThePhotoGoWithTheValidation() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        openRoadmap("102")
        waitFor("Aide à la toilette")
        click("Aide à la toilette", "Valider (1)", "Valider")
        tap(R.string.dictate_comment)
        tap(R.string.record_voice)
        waitFor("Soin chambre 102 : note vocale")
        assertEquals(1, server.state.requests("/mob/wavecare/$PHONE").size)
        click("Terminer")
        waitFor("Une photo est obligatoire pour cette tâche.")
        assertTrue(server.state.requests("/mob/validcare").isEmpty())

        // The camera answers through the activity result: the test fills the file it was given.
        tap(R.string.take_photo)
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        val uri: Uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(compose.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!).writeBytes(ByteArray(64) { it.toByte() })
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        until { compose.onAllNodes(hasContentDescription("Photo associée")).fetchSemanticsNodes().isNotEmpty() }
        val photo = server.state.uploadNames().single { it.startsWith("photocare-") }
        click("Terminer")
        until { server.state.validatedCareIds() == listOf("care-102-a") }
        val closure = server.state.validation("care-102-a")!!
        assertTrue(closure, "Soin chambre 102" in closure && "\"photo\":\"$photo\"" in closure && ".wav" in closure)
    }
}
