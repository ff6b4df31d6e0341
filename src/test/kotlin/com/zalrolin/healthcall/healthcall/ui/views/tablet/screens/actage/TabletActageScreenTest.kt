package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actage

import android.Manifest
import android.app.Activity
import android.content.ComponentName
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
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.data.datasource.mockResident
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class TabletActageScreenTest {
    // The bare ComponentActivity that hosts the screen is not in the app's manifest.
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val server = TestServer.fresh()
    private val resident = mockResident.copy(id = "648073abc4c0c51953019cd4", room = "101")
    private var closedBy: String? = null

    private fun open() = compose.setContent {
        TabletActageScreen(
            "7a1d0c3e-5b2f-4c8a-9e61-000000000101", "525287", "3f6e2b90-1c4d-4e7a-8b25-000000000001", "1234",
            "Léa Martin", resident, emptyList(),
            { closedBy = "back" }, { closedBy = "completed" }, { closedBy = "presence" }, {},
        )
    }

    // The HTTP callbacks are posted to the main looper, which compose only runs on new frames.
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitFor(text: String) = waitUntil { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsTheActsOfTheResident() {
        open()
        waitFor("Soin de plaie")
        listOf("Change", "Aide au repas", "Mobilisation").forEach { compose.onNodeWithText(it).assertExists() }
        assertEquals(1, server.state.requests("/mob/enactment").size)
    }

    @Test
    fun loadErrorShowsARetryThatWorks() {
        System.setProperty("healthcall.api.url", "http://127.0.0.1:1/api")
        open()
        waitFor("Impossible de charger les actages.")
        System.setProperty("healthcall.api.url", server.mobileBaseUrl)
        compose.onNodeWithText("Réessayer").performClick()
        waitFor("Soin de plaie")
    }

    @Test
    fun recordsTheActWithItsCommentAndRequiredPhoto() {
        open()
        waitFor("Soin de plaie")
        compose.onNodeWithText("Soin de plaie").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Pansement refait")
        compose.onNodeWithText("Valider").performClick()
        waitFor("Une photo est obligatoire pour cet actage.")
        assertTrue(server.state.actsRecorded().isEmpty())

        takePhoto()
        waitUntil { compose.onAllNodes(hasContentDescription("Photo associée")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Valider").performClick()
        waitUntil { closedBy == "completed" }
        val act = server.state.actsRecorded().single()
        assertTrue(act, "\"soin\":\"Soin de plaie\"" in act && "\"commentaire\":\"Pansement refait\"" in act)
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
        assertEquals(null, closedBy)
        compose.onNodeWithText("Abandonner").performClick()
        assertEquals("back", closedBy)
        assertTrue(server.state.requests("/mob/actionactage").isEmpty())
    }

    // The camera answers through the activity result: the test fills the file it was given.
    private fun takePhoto() {
        val activity = compose.activity
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription(activity.getString(R.string.take_photo)).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val uri: Uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!).writeBytes(ByteArray(64) { it.toByte() })
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
    }
}
