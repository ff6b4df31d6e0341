/*
 * Tests the push message service and the sound playback service it hands sound URLs to, with
 * Robolectric's ShadowMediaPlayer in place of the device player. Messages are delivered by calling
 * onMessageReceived on a service built by hand. Robolectric does not run services the app starts,
 * so the test reads the intent the message service started and builds SoundPlaybackService from
 * it. Player and wake lock shadows are caught through the create listener, and the main looper is
 * then idled or advanced to drive playback to its end.
 */
package com.zalrolin.healthcall.healthcall.utils

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.zalrolin.healthcall.healthcall.MainActivity
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun receive(msg: RemoteMessage) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(msg)

    /** Tient lieu du lecteur de l'appareil : télécharge l'URL et tire la durée de l'en-tête WAV (octets/s, taille des données). */
    private fun wavMediaInfo(ds: DataSource): ShadowMediaPlayer.MediaInfo {
        // DataSource keeps the URL in a private field; reflection reads it so the bytes can be
        // fetched from the server.
        val url = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String
        val wav = ByteBuffer.wrap(URL(url).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // In the header built below, offset 40 holds the data size and offset 28 the byte rate, so
        // 16 000 bytes at 16 000 bytes/s give 1 000 ms.
        return ShadowMediaPlayer.MediaInfo((wav.getInt(40) * 1000L / wav.getInt(28)).toInt(), 0)
    }

    @Test
    fun soundUrlIsPlayedInTheForegroundUntilItEnds() {
        val server = TestServer.fresh()
        // une seconde de silence 8 kHz mono 16 bits, déposée comme note vocale ; le stub la sert par /mob/img
        val wav = ByteBuffer.allocate(44 + 16_000).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 16_000)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(16_000).array()
        // The server decodes audio_file from the JSON body, stores it as an upload and answers
        // with its stored name under "audio".
        val reply = PhoneSession.post(server, "/mob/wavecare/${PhoneSession.PHONE}",
            """{"audio_file":"${Base64.getEncoder().encodeToString(wav)}"}""")
        // The image route serves any upload by name, with an audio/wav type sniffed from its RIFF
        // header. Without a uuid it checks no device.
        val url = "${server.mobileBaseUrl}/mob/img?i=${Json.parseToJsonElement(reply).jsonObject["audio"]!!.jsonPrimitive.content}"
        ShadowMediaPlayer.setMediaInfoProvider(::wavMediaInfo)
        var player: ShadowMediaPlayer? = null
        var lock: PowerManager.WakeLock? = null
        // le verrou du service est le dernier créé quand il construit son lecteur (setWakeMode en crée un autre)
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow; lock = ShadowPowerManager.getLatestWakeLock() }

        receive(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("sound_url", url).build())
        // This is the intent the message service asked to start; Robolectric records it without
        // running the service.
        val intent = shadowOf(app).nextStartedService
        assertEquals(url, intent.getStringExtra(SoundPlaybackService.EXTRA_SOUND_URL))

        // Built from that intent and started with startId 1, as the system would do.
        val controller = Robolectric.buildService(SoundPlaybackService::class.java, intent).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        // Runs what the service posted to the main looper, so the player reaches STARTED before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SoundPlaybackService.NOTIFICATION_ID, service.lastForegroundNotificationId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, controller.get().foregroundServiceType)
        // The foreground notification's full-screen intent must open MainActivity.
        val fullScreen = shadowOf(service.lastForegroundNotification.fullScreenIntent).savedIntent
        assertEquals(MainActivity::class.java.name, fullScreen.component!!.className)
        assertTrue(shadowOf(lock).tag.endsWith(":SoundPlaybackWakelock") && lock!!.isHeld)
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        assertEquals(DataSource.toDataSource(url), player!!.dataSource)
        assertFalse(service.isStoppedBySelf)

        // Advancing the looper clock by the sound's 1 000 ms lets the shadow player complete,
        // after which the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player!!.state)
        assertTrue(service.isStoppedBySelf)
        controller.destroy() // ce que fait le système après stopSelf
        // Destroying the service releases the player, which reaches END, and its wake lock.
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        assertFalse(lock!!.isHeld)
    }

    @Test
    fun aSecondSoundReleasesThePlayerOfTheFirstStillPlaying() {
        // A 10 s sound, so the first one is still playing when the second arrives.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // These URLs are never fetched, because the provider above answers for every data source.
        fun sound(name: String) = Intent(app, SoundPlaybackService::class.java)
            .putExtra(SoundPlaybackService.EXTRA_SOUND_URL, "http://127.0.0.1/$name.wav")

        val controller = Robolectric.buildService(SoundPlaybackService::class.java, sound("appel")).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // The same service instance gets a second start command, with startId 2.
        controller.withIntent(sound("renfort")).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        // In creation order, the first player has been released and the second plays.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), players.map { it.state })
        controller.destroy()
    }

    @Test
    fun notificationPayloadIsShownOnDefaultChannelAndOpensMainActivity() {
        // With gcm.n.e set to 1, RemoteMessage.getNotification() is non-null and carries this
        // body, so the service must build the notification itself.
        receive(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.body", "Chambre 12 : appel") }))

        // The service posts it under notification id 0.
        val n: Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)
        assertEquals("default_channel", n.channelId)
        assertEquals("Chambre 12 : appel", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }
}
