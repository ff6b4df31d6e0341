/*
 * Checks that a badge login stores the user and the device name in preferences, where they can be
 * read back after the preferences are initialised again. The test calls the login function
 * directly with a login NFC answer for code 1234. It then idles the main looper, where the client
 * callbacks land, until the login starts an activity (the relaunch that ends a login) or thirty
 * seconds pass.
 */
package com.zalrolin.healthcall.healthcall.helpers

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.NfcApiResponse
import com.zalrolin.healthcall.healthcall.data.model.NfcType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedPreferenceHelperTest {

    @Test
    fun theBadgeLoginKeepsTheUserAcrossARestart() {
        TestServer.fresh()
        val context = ApplicationProvider.getApplicationContext<Application>()
        SharedPreferenceHelper.saveString("deviceUuid", PHONE)

        loginToGroovitApi("Test", NfcApiResponse(NfcType.LOGIN, "1234", false), context)
        // Les réponses arrivent sur le thread principal ; la connexion se termine en relançant l'appli
        val deadline = System.currentTimeMillis() + 30_000
        while (shadowOf(context).nextStartedActivity == null) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Runs init again, as a new start of the app would, before reading the user and the device
        // name back.
        SharedPreferenceHelper.init(context)
        val user = UserManager.getUser()!!
        assertEquals("1234", user.code)
        assertEquals(PHONE, user.deviceId)
        assertEquals("Smartphone Rez 1", SharedPreferenceHelper.getString("deviceName"))
    }

    private companion object {
        const val PHONE = "3f6e2b90-1c4d-4e7a-8b25-000000000001"
    }
}
