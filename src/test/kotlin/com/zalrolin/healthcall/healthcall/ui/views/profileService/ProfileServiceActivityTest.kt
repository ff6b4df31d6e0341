/*
 * Robolectric tests of the service choice screen, logged in as user 1234 through PhoneSession. The
 * screen greets the user, loads the establishment's services from /mob/services and shows them as
 * toggles, with the user's current one switched on. After validation it either saves the chosen
 * list on the server or, when the server cannot be reached, logs and stays open.
 */
package com.zalrolin.healthcall.healthcall.ui.views.profileService

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ProfileServiceActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun listsTheServicesGreetsTheUserAndSavesTheChosenOnes() {
        val server = PhoneSession.start("1234")
        ActivityScenario.launch(ProfileServiceActivity::class.java).use {
            // The greeting is formatted with the logged user's name, so the name comes from the
            // session before the services load.
            compose.onNodeWithText(app.getString(R.string.profile_service_greeting, "Léa Martin")).assertExists()
            // /mob/services: the establishment's two services, Léa is in "Rez" (3 residents)
            compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodes(hasText("Etage 1")).fetchSemanticsNodes().isNotEmpty() }
            // The plural count resource is formatted with 3, the resident count of the user's
            // service.
            compose.onNodeWithText(app.resources.getString(R.string.service_count, 3)).assertExists()
            // The first toggle is the user's current service, "Rez", and starts on.
            compose.onAllNodes(isToggleable())[0].assertIsOn()
            // The second service starts off and is switched on, so two services get validated.
            compose.onAllNodes(isToggleable())[1].assertIsOff().performClick()

            // The validate button may lie below the list, so the scrollable container is scrolled
            // until it appears.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(app.getString(R.string.validate)))
            compose.onNodeWithText(app.getString(R.string.validate)).performClick()
            // The server keeps the chosen services in list order, "Rez" first and then "Etage 1".
            compose.waitUntil(5_000) { server.state.staffServices("1234") == listOf("Rez", "Etage 1") }
        }
    }

    @Test
    fun servicesThatCouldNotBeSavedKeepTheScreenOpen() {
        PhoneSession.start("1234")
        ActivityScenario.launch(ProfileServiceActivity::class.java).use { scenario ->
            compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodes(hasText("Etage 1")).fetchSemanticsNodes().isNotEmpty() }
            // the server cannot be reached when the choice is validated
            System.setProperty("healthcall.api.url", "http://127.0.0.1:1/api")
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(app.getString(R.string.validate)))
            compose.onNodeWithText(app.getString(R.string.validate)).performClick()
            // Any log under ProfileServiceViewModel signals that the failed save was handled.
            compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowLog.getLogsForTag("ProfileServiceViewModel").isNotEmpty() }
            // A save that failed must not close the screen.
            scenario.onActivity { assertFalse(it.isFinishing) }
        }
    }
}
