package com.zalrolin.healthcall.healthcall

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { has(text) }
    private fun type(label: Int, text: String) =
        compose.onNode(hasSetTextAction() and hasText(context.getString(label))).performTextReplacement(text)
    private fun logIn() = compose.onNodeWithText(context.getString(R.string.login_button)).performClick()

    @Test
    fun firstStartLogsTheDeviceInThenLaterStartsGoStraightToTheRoom() {
        TestServer.fresh()
        ActivityScenario.launch(MainActivity::class.java).use {
            logIn()
            waitFor(context.getString(R.string.mandatory))
            type(R.string.establishment_id_label, "525287")
            type(R.string.password_label, "wrong")
            logIn()
            waitFor(context.getString(R.string.invalid_credentials))
            type(R.string.password_label, "tilleuls-2024")
            logIn()
            waitFor("201")
            compose.onNodeWithText("101").performClick()
            compose.onNodeWithText(context.getString(R.string.tablet_room_selection_continue)).performClick()
            waitFor("Marc-André Lefort")
            assertEquals("7a1d0c3e-5b2f-4c8a-9e61-000000000101", SharedPreferenceHelper.getString("deviceUuid"))
            // the tablet's name is its room, which the room screen's actions send
            assertEquals("101", SharedPreferenceHelper.getString("deviceName"))
            waitFor(context.getString(R.string.tablet_actions_room_format, "101"))
            assertEquals("525287", SharedPreferenceHelper.getString("clientId"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Marc-André Lefort")
            assertEquals(false, has(context.getString(R.string.login_button)))
        }
    }
}
