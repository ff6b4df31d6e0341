/*
 * Checks the Care AI popup of the main view against the stub. A voice recording is transcribed
 * into the question, and a sent question gets a reply that is shown and then requested as speech.
 * A conversation already holding ten questions loads with none remaining and the send button
 * disabled. Each test logs in first, then sets the preferences, media player shadow and
 * permissions the popup reads before showMainView builds it.
 */
package com.zalrolin.healthcall.healthcall.ui.views.careAi

import android.Manifest
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.ui.closeMainViews
import com.zalrolin.healthcall.healthcall.ui.showMainView
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class CareAiViewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After
    fun close() = closeMainViews()

    private fun text(id: Int) = app.getString(id)
    private fun exists(label: String) = compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aDictatedQuestionIsSentAndTheReplyShowsAndIsSpoken() {
        val server = PhoneSession.start()
        // Turns on automatic reading of replies, which the final wait for /mob/textcareai depends
        // on.
        SharedPreferenceHelper.saveBoolean("ttsAutoEnabled", true)
        // Every source the player opens reports 1000 ms of length and no preparation delay, so
        // playback can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        showMainView()
        compose.onNodeWithContentDescription("Care AI").performClick()

        // the popup's recording, transcribed by /mob/transcription, fills the question
        compose.onNodeWithContentDescription(text(R.string.record_voice)).performClick()
        compose.onNodeWithText(text(R.string.confirm)).performClick()
        // Ten seconds allowed, since the recording must be stopped, uploaded and its text written
        // into the field.
        compose.waitUntil(10_000) { exists("Transcription") }
        // The dictation request carries search=false, read from the single request the stub
        // recorded.
        assertEquals("false", server.state.requests("/mob/transcription").single().query["search"])

        compose.onNode(hasSetTextAction()).performTextReplacement("Comment va Jeanne Dubois ?")
        compose.onNodeWithContentDescription(text(R.string.send)).performClick()
        compose.waitUntil(5_000) { exists("Jeanne Dubois, chambre 102") }
        // Sending one question adds two entries to the stub's history for code 1234.
        assertEquals(2, server.state.careAiHistory("1234").size)
        // the spoken reply (/mob/textcareai)
        compose.waitUntil(5_000) { PhoneSession.advance(0); server.state.requests("/mob/textcareai").isNotEmpty() }
    }

    @Test
    fun theHistoryLoadsAndAtTenQuestionsTheLimitShows() {
        val server = PhoneSession.start()
        // Ten questions posted directly, "Question 0" to "Question 9", with new false so they fill
        // one conversation.
        repeat(10) {
            PhoneSession.post(server, "/mob/careai/${PhoneSession.PHONE}?clientNumber=525287", """{"message":"Question $it","code":"1234","new":false}""")
        }
        // Marks a conversation as existing before the popup opens; the waits below then find its
        // history loaded.
        SharedPreferenceHelper.saveBoolean("conversationExists", true)
        showMainView()
        compose.onNodeWithContentDescription("Care AI").performClick()
        // questions_remaining formatted with 0: ten questions asked leave none.
        compose.waitUntil(5_000) { exists(app.getString(R.string.questions_remaining, 0)) }
        compose.waitUntil(5_000) { exists("Question 9") }
        // At the limit the send button stays disabled, whatever the field holds.
        compose.onNodeWithContentDescription(text(R.string.send)).assertIsNotEnabled()
    }
}
