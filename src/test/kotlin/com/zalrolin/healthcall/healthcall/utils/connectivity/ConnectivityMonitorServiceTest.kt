/*
 * Tests the connectivity monitor service under Robolectric, starting from a validated default
 * network. Losing the network must raise, after a debounce, an alert with id 1002 on the alerts
 * channel and one spoken beep; validated capabilities coming back must clear it. The loop runs
 * this cycle twice, to check that the beep is not repeated and that the alert clears each time.
 * Network callbacks are called by hand on every registered callback, and the main looper is idled
 * after each so that what they post gets run.
 */
package com.zalrolin.healthcall.healthcall.utils.connectivity

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.services.connectivity.NotificationChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectivityMonitorServiceTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val nm = app.getSystemService(NotificationManager::class.java)

    @Test
    fun lostNetworkGoesOfflineAfterItsDelayNotifiesBeepsOnceAndClearsWhenBack() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val beeps = mutableListOf<ShadowMediaPlayer>()
        // Each sound lasts 800 ms, but idle() runs only due work and does not move the looper
        // clock, so the beep stays STARTED for the checks below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> beeps += shadow }
        val network = cm.activeNetwork!!
        val validated = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Gives the active network internet and validated capabilities, the state the service
        // treats as online.
        shadowOf(cm).setNetworkCapabilities(network, validated)
        Robolectric.buildService(ConnectivityMonitorService::class.java).create().startCommand(0, 1)

        repeat(2) { cycle ->
            shadowOf(cm).setDefaultNetworkActive(false)
            shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(alert()) // pas avant le délai de 20 s
            val alert = awaitAlert()
            // No locale qualifier is set, so the default English resources supply this title and
            // the no_internet_en beep.
            assertEquals("Internet connection lost", alert.extras.getString("android.title"))
            assertEquals(NotificationChannels.CHANNEL_ALERTS, alert.channelId)
            // un seul bip : raw/no_internet_en (langue en), le second passage hors ligne est dans le délai de 60 s
            assertEquals(listOf(ShadowMediaPlayer.State.STARTED), beeps.map { it.state })
            assertEquals(app.resources.getIdentifier("no_internet_en", "raw", app.packageName), beeps[0].sourceResId)

            shadowOf(cm).setDefaultNetworkActive(true)
            // The return is signalled only through onCapabilitiesChanged with the validated
            // capabilities.
            shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, validated) }
            shadowOf(Looper.getMainLooper()).idle()
            assertNull("cycle $cycle", alert())
        }
    }

    /**
     * Null while no notification with id 1002 is showing.
     */
    private fun alert() = shadowOf(nm).getNotification(1002)

    /** The debounce runs on Dispatchers.Default (real time): wait for it, running the main looper. */
    private fun awaitAlert(): android.app.Notification {
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            alert()?.let { return it }
            Thread.sleep(100)
        }
        error("no offline notification")
    }
}
