/*
 * Shared helpers for Robolectric screen tests, built around a logged-in phone. start creates a
 * fresh stub server, logs a caregiver in through /mob/logcollab, and stores the returned user and
 * the device id where the app reads them. get and post talk to the stub directly. tagIntent,
 * takePicture, idle and advance stand in for a badge tap, the camera and the passing of
 * main-looper time. close ends a screen so its compositions cannot stall the next test. start
 * comes first, because every other call relies on the server and session it sets up.
 */
package com.zalrolin.healthcall.healthcall.ui.views

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import healthcall.stubs.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.Json
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A phone of the stub's seed with a caregiver logged in through /mob/logcollab, as the login screen leaves it. */
object PhoneSession {
    /**
     * The device id put in every /mob path and saved as deviceUuid; tests build their own stub
     * URLs from it.
     */
    const val PHONE = "3f6e2b90-1c4d-4e7a-8b25-000000000001"

    /**
     * The default code 1234 logs in one caregiver; another code of the seed logs in another, as
     * CallViewTest does with 4321.
     */
    fun start(code: String = "1234"): StubServer {
        val server = TestServer.fresh()
        // FileProvider keeps the roots of the first test's files dir in a static cache; each test has its own dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Initialised with this test's application before saveString and saveUser below write
        // through it.
        SharedPreferenceHelper.init(ApplicationProvider.getApplicationContext())
        // The login body is decoded straight into the User that UserManager keeps. A refused code
        // gives an error status, and reading inputStream then throws, so the test fails here.
        val user = Json.decodeFromString(User.serializer(), post(server, "/mob/logcollab/$PHONE", """{"code":"$code","battery":80,"charging":false}"""))
        SharedPreferenceHelper.saveString("deviceUuid", PHONE)
        UserManager.saveUser(user)
        return server
    }

    fun get(server: StubServer, path: String): String = call(server, "GET", path, null)
    fun post(server: StubServer, path: String, json: String): String = call(server, "POST", path, json)

    /**
     * Without json no body and no Content-Type are sent. For a status of 400 or more
     * HttpURLConnection.inputStream throws, so callers only ever receive the text of successful
     * answers.
     */
    private fun call(server: StubServer, method: String, path: String, json: String?): String {
        val c = URL(server.mobileBaseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (json != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(json.toByteArray()) }
        }
        return c.inputStream.bufferedReader().readText()
    }

    /** The intent a badge tap delivers to the screen in front (NfcHelper reads the tag id). */
    fun tagIntent(hexId: String): Intent {
        // Two hex digits make one byte: "04a1" gives 0x04 and 0xA1. An odd length leaves a
        // single-digit last chunk, so "4a1" gives 0x4A and 0x01.
        val id = hexId.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Tag has no public constructor, so its createMockTag factory is called by reflection with
        // empty technology and extras arrays; only the id is set.
        val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
            .invoke(null, id, IntArray(0), arrayOf<Bundle>(), 0L) as Tag
        return Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
    }

    /** Runs what the app posted to the main looper (toasts, callbacks); compose's waits do not always. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper's delayed work (NfcHelper waits a second before asking for presence). */
    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Ends a screen a test built. Taking its views off the window disposes their compositions, which
     * would otherwise wait for frames of a finished test and keep the next test from getting idle.
     */
    fun close(controller: ActivityController<out Activity>) {
        controller.get().findViewById<ViewGroup>(android.R.id.content)?.removeAllViews()
        controller.pause().stop().destroy()
    }

    /** Answers the camera intent CommentSection launched, with a picture written where it asked. */
    fun takePicture(activity: Activity) {
        // Takes the most recent launch-for-result off the shadow's queue, so a second call looks
        // at the launch after it.
        val started = shadowOf(activity).nextStartedActivityForResult
        check(started.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) { "no camera intent: ${started.intent}" }
        val dir = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES) ?: activity.cacheDir
        // The screen has already created the output file, so the newest file in the pictures dir
        // (or in the cache dir when there is none) is taken as the target. It receives 64 bytes, 0
        // to 63, as the picture.
        dir.listFiles()!!.filter(File::isFile).maxBy { it.lastModified() }.writeBytes(ByteArray(64) { it.toByte() })
        // Sends RESULT_OK with no data, as a camera does after writing to the output it was given.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
    }
}
