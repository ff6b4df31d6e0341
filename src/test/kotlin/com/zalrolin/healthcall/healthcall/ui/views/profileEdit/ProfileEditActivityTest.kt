/*
 * Robolectric tests of the profile editor, run under the "fr" locale qualifier and logged in as
 * user 1234 through PhoneSession. They edit fields, change the language and pick a gallery photo,
 * then save. After the save they check the activity result, the profile stored on the stub server
 * and the in-memory UserManager user. `resultOf` waits until the activity is finishing before
 * reading the result, and `modcollab` lists the save requests the server received, so a refused
 * save can be checked by its status.
 */
package com.zalrolin.healthcall.healthcall.ui.views.profileEdit

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import healthcall.stubs.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The "fr" qualifier starts the screen in French, which is why the language picker is found by
 * "Français".
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class ProfileEditActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun text(id: Int) = app.getString(id)
    /**
     * Matches an editable node that carries the label resource's text, so each form field is found
     * by its label.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(text(label)))
    private fun save() = compose.onNodeWithText(text(R.string.save)).performScrollTo().performClick()
    private fun await(condition: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun resultOf(scenario: ActivityScenario<*>): Int {
        // Polls onActivity until the activity is finishing. The result code is read only after the
        // screen has called finish.
        await { var finishing = false; scenario.onActivity { finishing = it.isFinishing }; finishing }
        return scenario.result.resultCode
    }
    /**
     * Every request the stub server saw under /mob/modcollab/, with its status.
     */
    private fun modcollab(server: StubServer) = server.state.requests("/mob/modcollab/")

    @Test
    fun savesNameEmailSexAndLanguageAndReturnsOk() {
        val server = PhoneSession.start("1234")
        ActivityScenario.launchActivityForResult(ProfileEditActivity::class.java).use { scenario ->
            field(R.string.your_first_name).performTextReplacement("Léa Dupont")
            field(R.string.your_mail).performTextReplacement("lea.dupont@tilleuls.example")
            field(R.string.gender).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.female)).performClick()
            // the language applies at once (app_locale, the screen comes back in German)
            compose.onNodeWithText("Français").performScrollTo().performClick()
            compose.onNodeWithText("Deutsch").performClick()
            compose.waitForIdle()
            // Choosing Deutsch writes "de-DE" under app_locale in MyPreferences at once, before
            // any save.
            assertEquals("de-DE", app.getSharedPreferences("MyPreferences", 0).getString("app_locale", null))
            // Resources are now resolved in German, so the save button's label is found through
            // the resource rather than by a literal.
            assertEquals("Speichern", text(R.string.save))
            save()

            assertEquals(Activity.RESULT_OK, resultOf(scenario))
            // The stored profile holds the edited name, sex, email and locale. size and photo keep
            // the values the test did not touch.
            assertEquals(mapOf("nom" to "Léa Dupont", "sexe" to "female", "email" to "lea.dupont@tilleuls.example",
                "locale" to "de-DE", "size" to "1.0", "photo" to "collab-1234.png"), server.state.staffProfile("1234"))
            assertEquals("Léa Dupont", UserManager.user!!.nom)
        }
    }

    @Test
    fun aGalleryPhotoIsUploaded() {
        val server = PhoneSession.start("1234")
        ActivityScenario.launchActivityForResult(ProfileEditActivity::class.java).use { scenario ->
            compose.onNodeWithContentDescription("Edit profile picture").performClick()
            compose.onNode(hasText(text(R.string.profile_photo_source_gallery)) and hasAnyAncestor(isDialog())).performClick()
            scenario.onActivity { activity ->
                val pick = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
                // A 64-byte file with bytes 0 to 63 in the cache dir stands as the picked image.
                val photo = File(activity.cacheDir, "gallery.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
                // Delivers RESULT_OK with the file's Uri, as the picker would, to the activity
                // that asked for it.
                shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            save()

            assertEquals(Activity.RESULT_OK, resultOf(scenario))
            // Exactly one upload, and the profile and the local user both name it.
            val stored = server.state.uploadNames().single()
            assertEquals(stored, server.state.staffProfile("1234")["photo"])
            assertEquals(stored, UserManager.user!!.photo)
        }
    }

    @Test
    fun anEmptyPersonalCodeIsRefused() {
        val server = PhoneSession.start("1234")
        ActivityScenario.launch(ProfileEditActivity::class.java).use {
            field(R.string.your_first_name).performTextReplacement("Léa Dupont")
            // An empty personal code is sent as is, and the server must refuse the save.
            field(R.string.your_personal_code).performTextReplacement("")
            save()

            await { modcollab(server).isNotEmpty() }
            // The single save request got status 400.
            assertEquals(400, modcollab(server).single().status)
            // After the refusal the name is unchanged both on the server and in the local user.
            assertEquals("Léa Martin", server.state.staffProfile("1234")["nom"])
            assertEquals("Léa Martin", UserManager.user!!.nom)
        }
    }
}
