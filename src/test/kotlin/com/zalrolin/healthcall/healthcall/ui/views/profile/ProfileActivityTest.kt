/*
 * Robolectric tests of the profile screen, launched through ActivityScenario with a user logged in
 * by PhoneSession.start(code). They check that the editor opens only when /mob/modcollabright
 * grants the right, and that dark mode and text size are applied, stored in theme_prefs and sent
 * to the server. They also check the permissions card and the logout dialog with its code check.
 * Helpers read started activities off the Robolectric shadow queue and poll the main looper, so
 * server answers and toasts are handled before each check.
 */
package com.zalrolin.healthcall.healthcall.ui.views.profile

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import com.zalrolin.healthcall.healthcall.ui.views.profileEdit.ProfileEditActivity
import com.zalrolin.healthcall.healthcall.ui.views.profileService.ProfileServiceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun text(id: Int) = app.getString(id)
    /**
     * Scrolls the node into view first, because lower cards may lie off screen and a click on them
     * would not land.
     */
    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()
    private fun exists(label: String) = compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty()
    /** Waits for [condition], running what the app posts to the main looper (server answers, toasts). */
    private fun await(condition: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /**
     * The right is read from the view model's log, since nothing on screen changes when it
     * arrives.
     */
    private fun rightReceived(right: Boolean) = ShadowLog.getLogsForTag("ProfileViewModel").any { it.msg == "Modification right: $right" }
    private fun open() = ActivityScenario.launch(ProfileActivity::class.java)
    /**
     * `nextStartedActivity` removes the intent it returns from the shadow queue. Each call
     * therefore yields the next started activity, or null when none was started.
     */
    private fun started(scenario: ActivityScenario<ProfileActivity>): Intent? {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    @Test
    fun showsTheUserAndOpensTheEditorOnlyWithTheRight() {
        // Logs in as user 1234, whose profile is Léa Martin, the user allowed to edit.
        PhoneSession.start("1234")
        open().use { scenario ->
            compose.onNodeWithText("Léa Martin").assertExists()
            compose.onNodeWithText("IDE").assertExists()
            // the right comes from /mob/modcollabright (Léa may edit)
            await { rightReceived(true) }
            click(text(R.string.edit_profile))
            // The editor is opened only after the right arrived. Clicking earlier could hit the
            // no-right path.
            assertEquals(ProfileEditActivity::class.java.name, started(scenario)?.component?.className)
            click(text(R.string.change_service))
            assertEquals(ProfileServiceActivity::class.java.name, started(scenario)?.component?.className)
        }

        // A new session as 5678, whose right comes back false.
        PhoneSession.start("5678")
        open().use { scenario ->
            compose.onNodeWithText("Thomas Bernard").assertExists()
            await { rightReceived(false) }
            click(text(R.string.edit_profile))
            await { ShadowToast.getTextOfLatestToast() == text(R.string.not_have_rights_to_change) }
            // Without the right, only the toast appears and no activity is started.
            assertNull(started(scenario))
        }
    }

    @Test
    fun darkModesAndTextSizeChangeTheAppAndAreKept() {
        val server = PhoneSession.start("1234")
        open().use {
            compose.onAllNodes(isToggleable())[0].performClick()   // automatique
            compose.onAllNodes(isToggleable())[1].performClick()   // manuel
            click(text(R.string.big_size_option))                  // 120 %, taille 14
            // A font scale of 1.2 is read from the layout density of a rendered node, which shows
            // that the whole Compose tree uses the new scale.
            assertEquals(1.2f, compose.onNodeWithText("Léa Martin").fetchSemanticsNode().layoutInfo.density.fontScale)
            // the size also goes to the user, here and on the server (/mob/modcollab)
            assertEquals(14f, UserManager.user!!.mobile.fontSize)
            // The server keeps the size as a string, so 14f arrives as "14.0".
            await { server.state.staffProfile("1234")["size"] == "14.0" }
        }
        // The stored preferences are read after the scenario is closed, so they must have been
        // written when the setting was chosen.
        val prefs = app.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
        assertEquals(listOf(true, true, 1.2f),
            listOf(prefs.getBoolean("auto_dark_mode", false), prefs.getBoolean("dark_mode", false), prefs.getFloat("font_scale", 1f)))

        // kept: a new screen starts with both switches on
        open().use {
            compose.waitForIdle()
            // A newly launched screen reads both switches back from theme_prefs and shows them on.
            compose.onAllNodes(isToggleable())[0].assertIsOn()
            compose.onAllNodes(isToggleable())[1].assertIsOn()
        }
    }

    @Test
    fun permissionsCardAsksAgainForWhatIsMissing() {
        PhoneSession.start("1234")
        // Only the camera is granted, so the request must list every permission still missing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        open().use { scenario ->
            click(text(R.string.ask_permissions_again))
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                // containsAll is used so that extra requested permissions do not fail the test.
                // Only these three are required.
                assertTrue(request.requestedPermissions.toList().containsAll(
                    listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES)))
                // everything granted: the card goes away
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                // IntArray(n) is all zeros, and zero is PERMISSION_GRANTED, so this reports every
                // permission as granted.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size))
            }
            compose.waitForIdle()
            // After the grant the missing-permissions card no longer shows.
            assertTrue(!exists(text(R.string.permissions_missing_title)))
        }
    }

    @Test
    fun logoutNeedsTheUsersCodeOrTheMasterCode() {
        // Runs the same logout flow twice, once with the user's own code and once with the second
        // code, each time on a fresh session logged in as 1234.
        for (pin in listOf("1234", "002024")) {
            val server = PhoneSession.start("1234")
            open().use { scenario ->
                click(text(R.string.logout))
                val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
                // A wrong code is entered first to check that the dialog refuses it before the
                // right one is tried.
                field.performTextReplacement("9999")
                compose.onNode(hasText(text(R.string.validate)) and hasAnyAncestor(isDialog())).performClick()
                compose.onNodeWithText(text(R.string.incorrect_code)).assertExists()
                // After the refusal the phone is still logged in with code 1234 on the server.
                assertEquals("1234", server.state.loggedCode(PhoneSession.PHONE))

                field.performTextReplacement(pin)
                compose.onNode(hasText(text(R.string.validate)) and hasAnyAncestor(isDialog())).performClick()
                // A successful logout clears the phone's logged code on the server and, next, the
                // local user.
                await { server.state.loggedCode(PhoneSession.PHONE) == null }
                await { UserManager.user == null }
                // the app starts again from its launcher activity, in a new task
                val restart = started(scenario)!!
                assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, restart.component)
                // Masking with FLAG_ACTIVITY_CLEAR_TASK checks that this flag is set while
                // allowing any others.
                assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        }
    }
}
