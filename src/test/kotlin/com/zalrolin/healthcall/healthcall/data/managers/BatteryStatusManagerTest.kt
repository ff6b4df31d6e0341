/*
 * Checks that the battery manager posts the device status to /mob/status only when the charging
 * state flips, not on every battery broadcast. The test stores the device uuid and client number
 * before init. It then drives the manager with sticky ACTION_BATTERY_CHANGED broadcasts and counts
 * the requests the shared stub recorded.
 */
package com.zalrolin.healthcall.healthcall.data.managers

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatteryStatusManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aChangeOfChargingStatePostsTheStatusOnce() {
        val tablet = "7a1d0c3e-5b2f-4c8a-9e61-000000000101"
        val server = TestServer.fresh()
        SharedPreferenceHelper.init(app)
        SharedPreferenceHelper.saveStringSync("deviceUuid", tablet)
        SharedPreferenceHelper.saveStringSync("clientId", "525287")
        BatteryStatusManager.init(app)
        // Every broadcast reports level 45 of scale 50, so the posted battery value is 45 * 100 /
        // 50 = 90. Idling runs the receiver on the main looper, and the sleep gives a network post
        // time to land.
        fun plug(status: Int) {
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
            PhoneSession.idle()
            Thread.sleep(500) // lets a post, if any, reach the server
        }
        fun posts() = server.state.requests("/mob/status")

        plug(BatteryManager.BATTERY_STATUS_DISCHARGING) // a known start, whatever an earlier test left
        // Counting starts here because the discharging broadcast may or may not have posted,
        // depending on the state an earlier test left.
        val before = posts().size
        plug(BatteryManager.BATTERY_STATUS_CHARGING)
        plug(BatteryManager.BATTERY_STATUS_FULL) // still charging: nothing more
        assertEquals(before + 1, posts().size)
        val post = posts().last()
        assertEquals("/mob/status/$tablet", post.path)
        assertEquals("525287", post.query["clientNumber"])
        // The body is matched as text with a space after each colon, so this assertion depends on
        // how the request body is formatted.
        assertTrue(post.body, post.body.contains("\"battery\": 90") && post.body.contains("\"charging\": true"))
        assertEquals(200, post.status)
    }
}
