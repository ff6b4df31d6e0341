/*
 * Drives badge taps through a real MainActivity built by Robolectric and checks the requests that
 * reach the stub and what the app does with each answer type. Every test starts from a reset stub,
 * a stored phone uuid and a set-up activity. It closes the activity afterwards so its queued
 * main-looper work does not leak into the next test. A scan is delivered as a new intent to the
 * activity, and await polls a condition while idling the session's looper. restarted reads the
 * next started activity, which Robolectric removes from its queue, so each restart can be observed
 * only once.
 */
package com.zalrolin.healthcall.healthcall.helpers

import android.app.Application
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.BatteryManager
import android.os.Parcelable
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.MainActivity
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.json
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import healthcall.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Badge taps on the tablet: MainActivity -> NfcHelper -> /nfc, then what the answer's type asks for. */
@RunWith(RobolectricTestRunner::class)
class NfcHelperTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: StubServer
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun launch() {
        server = TestServer.fresh()
        SharedPreferenceHelper.init(app)
        SharedPreferenceHelper.saveStringSync("deviceUuid", PhoneSession.PHONE)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(app).clearNextStartedActivities() // the battery-optimisation request of onCreate
    }

    @After
    fun close() = PhoneSession.close(activity)

    private fun scan(hexId: String) { activity.newIntent(PhoneSession.tagIntent(hexId)) }
    private fun requests(path: String) = server.state.requests(path)
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }
    /** AppUtils.restartApp: the launch intent, clearing the task. */
    private fun restarted() = shadowOf(app).nextStartedActivity?.let {
        // It counts only when the started intent targets MainActivity and carries
        // FLAG_ACTIVITY_CLEAR_TASK; any other started activity is consumed and yields false.
        it.component?.className == MainActivity::class.java.name && it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
    } == true
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The check runs before each wait, so a condition still false after ten seconds fails with
        // "timed out" instead of hanging the test.
        while (!condition()) { assertTrue("timed out", System.currentTimeMillis() < end); PhoneSession.idle(); Thread.sleep(20) }
    }

    @Test
    fun loginPresenceAndLogoutTagsDoWhatTheServerAnswers() {
        scan("04A1B2C3D4E501") // login tag of Léa (1234)
        // The && lets restarted, which consumes the started activity, run only once both
        // /mob/services calls are recorded.
        await { requests("/mob/services").size == 2 && restarted() }
        assertTrue(requests("/nfc").single().body.contains("04A1B2C3D4E501"))
        assertEquals(1, requests("/mob/logcollab/${PhoneSession.PHONE}").size)
        assertEquals(listOf("GET", "POST"), requests("/mob/services").map { it.method })
        assertEquals("1234", UserManager.getUser()?.code)

        scan("04B0000000010A") // presence in room 101: the stub marks Léa present
        await { logged("NFCDEBUG", "1- Scan de présence reçu : 101") }
        // No presence request is expected right after the scan. Once the session clock has
        // advanced one second, /mob/presence and /mob/residentbylocal both carry the room.
        assertTrue(requests("/mob/presence").isEmpty())
        PhoneSession.advance(1)
        await { requests("/mob/residentbylocal").isNotEmpty() }
        assertEquals("101", requests("/mob/presence").single().query["roomNumber"])
        assertEquals("101", requests("/mob/residentbylocal").single().query["roomNumber"])

        scan("04A1B2C3D4E5F0") // logout tag
        await { restarted() }
        assertEquals(1, requests("/mob/delogcollab").size)
        assertNull(UserManager.getUser())
    }

    @Test
    fun aTagsTextRecordIsPostedWithItsId() {
        // as the system delivers them: the NDEF messages in a Parcelable[]
        val messages = arrayOf<Parcelable>(NdefMessage(NdefRecord.createTextRecord("fr", "badge-101")))
        // The ACTION_NDEF_DISCOVERED action with EXTRA_NDEF_MESSAGES makes the helper read the
        // text record; its text, not its language code, is posted as nfcData.
        activity.newIntent(PhoneSession.tagIntent("04C0FFEE000001").setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messages))
        await { requests("/nfc").isNotEmpty() }
        assertTrue(requests("/nfc").single().body.contains("\"nfcData\": \"badge-101\""))
    }

    @Test
    fun aLoginAnswerWithAFieldMoreLeavesTheAppRunning() {
        // Logs in through the stub directly to get a genuine user JSON. Dropping its closing brace
        // lets a badge field be appended. The temporary server answers /api/nfc with a login
        // redirect and every other path with that extended user.
        val user = PhoneSession.post(server, "/mob/logcollab/${PhoneSession.PHONE}", """{"code":"1234","battery":80,"charging":false}""")
        TestServer.answering({
            it.json(if (it.requestURI.path == "/api/nfc") """{"type":"login","number":"1234","redirect":true}"""
                else user.dropLast(1) + ""","badge":"04A1B2C3D4E503"}""")
        }) {
            scan("04A1B2C3D4E503")
            // The extra badge field makes the login fail with a logged error, so no user is stored
            // and no restart is queued.
            await { logged("NFC", "Error logging in") }
        }
        assertNull(UserManager.getUser())
        assertFalse(restarted())
    }

    @Test
    fun sameTagRestsFiveSecondsAndLowBatteryRefusesLogin() {
        val tag = "04A1B2C3D4E502" // login tag of Thomas (5678)
        scan(tag)
        await { requests("/mob/services").size == 2 && restarted() }
        // This scan falls within the five-second cooldown, so only two /nfc posts are expected in
        // all: the first and the one after the sleep.
        scan(tag) // within the cooldown: nothing posted
        // Level 10 of scale 100 is 10 %. The scan after the cooldown still reaches /nfc, but the
        // login is refused, so /mob/logcollab is called only for the first scan.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // Idled before the sleep so the battery broadcast is handled before the next scan.
        PhoneSession.idle()
        Thread.sleep(5_000)
        scan(tag) // after it: posted again, but the login is refused at 10 %
        await { logged("MainActivity", "doesn't have enough battery") }
        assertEquals(2, requests("/nfc").size)
        assertEquals(1, requests("/mob/logcollab").size)
    }
}
