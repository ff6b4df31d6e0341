/*
 * Exercises the phone and tablet HTTP clients and the repository end to end against the shared
 * stub. Answers the stub never gives come from a temporary server. The server field resets the
 * stub whenever a test instance is made, which JUnit does once per test method, so every test
 * starts from the seed data. call turns the callback API into a Result by idling the main looper
 * until either callback fires. The assertions then inspect both the Result and the stub's recorded
 * state.
 */
package com.zalrolin.healthcall.healthcall.services

import android.os.Looper
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.json
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The app's own clients against the replacement server (stubs/). */
@RunWith(RobolectricTestRunner::class)
class ServerApiTest {
    private val server = TestServer.fresh()

    /** Runs a client call and waits for the callback that it posts on the main thread. */
    private fun call(block: (onSuccess: (String) -> Unit, onError: (String) -> Unit) -> Unit): Result<String> {
        var result: Result<String>? = null
        block({ result = Result.success(it) }, { result = Result.failure(Exception(it)) })
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The !! throws when neither callback fired within twenty seconds, so a silent client
        // fails the test instead of hanging it.
        return result!!
    }

    @Test
    fun tabletDeviceLoginListsTheEstablishmentsTablets() {
        val tablets = JSONArray(call { ok, err -> GroovitTabletApiClient.getTablets(CLIENT, "tilleuls-2024", ok, err) }.getOrThrow())
        assertTrue((0 until tablets.length()).any { tablets.getJSONObject(it).getString("uuid") == TABLET })
        // Any value other than the seeded one must reach onError rather than return a list.
        assertTrue(call { ok, err -> GroovitTabletApiClient.getTablets(CLIENT, "faux", ok, err) }.isFailure)
    }

    @Test
    fun badgeCheckInThenCheckOutTogglesPresence() {
        // The same call toggles presence: the first marks code 1234 present in room 101, and the
        // second removes it.
        call { ok, err -> GroovitTabletApiClient.login(TABLET, CLIENT, "1234", ok, err) }.getOrThrow()
        assertEquals(listOf("1234"), server.state.presentCodes("101"))
        call { ok, err -> GroovitTabletApiClient.login(TABLET, CLIENT, "1234", ok, err) }.getOrThrow()
        assertTrue(server.state.presentCodes("101").isEmpty())
    }

    @Test
    fun doorActionIsAccepted() {
        call { ok, err -> GroovitApiClient.postSwitchDoor(PHONE, CLIENT, "101", ok, err) }.getOrThrow()
        assertTrue(server.state.doorOpen("101"))
    }

    @Test
    fun plannedCareIsListedThenValidatedAndGone() {
        fun plan() = call { ok, err -> GroovitApiClient.plannedCare(PHONE, "101", RESIDENT, ok, err) }.getOrThrow()
        assertTrue(plan().contains("care-101-a"))
        // Validating care-101-a removes it from the plan the stub serves, so the next listing no
        // longer contains its id.
        call { ok, err ->
            GroovitApiClient.postSelectedCare(PHONE, "care-101-a", "care-101-a", "1234", "Fait", "", "", false, ok, err)
        }.getOrThrow()
        assertFalse(plan().contains("care-101-a"))
    }

    @Test
    fun uploadedPhotoIsServedBack() {
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        val file = File.createTempFile("photo", ".jpg").apply { writeBytes(bytes) }
        val photo = JSONObject(call { ok, err -> GroovitApiClient.postCarePhoto(PHONE, file, ok, err) }.getOrThrow()).getString("photo")
        // The returned photo name is fetched from /mob/img with f=care by a plain OkHttp client,
        // outside the app's clients, so the bytes compared are exactly what the stub stored.
        val url = "${GroovitApiClient.BASE_URL}/mob/img?uuid=$PHONE&f=care&i=$photo"
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            assertArrayEquals(bytes, it.body!!.bytes())
        }
    }

    @Test
    fun serverErrorReachesOnError() {
        // An unknown phone uuid makes the stub answer 404, which the client reports through
        // onError with the HTTP status in its message.
        val error = call { ok, err -> GroovitApiClient.plannedCare("inconnu", "101", RESIDENT, ok, err) }.exceptionOrNull()!!
        assertTrue(error.message!!.contains("erreur HTTP 404"))
    }

    @Test
    fun anAnswerCutOffWhileItsBodyIsReadReachesOnError() {
        // Declares a 100-byte body but writes only two bytes before the exchange closes, so the
        // clients see the body end early.
        val errors = TestServer.answering({ it.sendResponseHeaders(200, 100); it.responseBody.write("[{".toByteArray()) }) {
            listOf(
                call { ok, err -> GroovitTabletApiClient.getPresences(TABLET, CLIENT, ok, err) },
                call { ok, err -> GroovitApiClient.postSwitchDoor(PHONE, CLIENT, "101", ok, err) },
            ).map { it.exceptionOrNull()!!.message }
        }
        // The tablet client reports this failure with its fixed network message, while the phone
        // client's message only has to be non-empty.
        assertEquals("Erreur réseau", errors[0])
        assertTrue(errors[1]!!.isNotEmpty())
    }

    @Test
    fun anActListThatDoesNotDecodeReachesOnError() {
        PhoneSession.start()
        // A 200 answer carrying an error body instead of an act list must reach onError with a
        // message starting with "Parsing error", not succeed.
        val error = TestServer.answering({ it.json("""{"statusCode":403,"error":"Forbidden","message":"Actage non autorisé"}""") }) {
            call { ok, err -> GroovitRepository.getEnactmentList("101", { ok(it.toString()) }, err) }
        }.exceptionOrNull()!!
        assertTrue(error.message!!.startsWith("Parsing error"))
    }

    @Test
    fun aPhotoAnswerThatDoesNotDecodeReachesOnError() {
        PhoneSession.start()
        val file = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // An answer with a url field where the photo response is expected must fail in the same
        // way.
        val error = TestServer.answering({ it.json("""{"url":"http://127.0.0.1/photo.jpg"}""") }) {
            call { ok, err -> GroovitRepository.postActagePhoto(file, { ok(it.photo) }, err) }
        }.exceptionOrNull()!!
        assertTrue(error.message!!.startsWith("Parsing error"))
    }

    /**
     * Seed identifiers the stub knows: the client number, the tablet uuid that logs presence in
     * room 101, the phone uuid and a resident id.
     */
    private companion object {
        const val CLIENT = "525287"
        const val TABLET = "7a1d0c3e-5b2f-4c8a-9e61-000000000101"
        const val PHONE = "3f6e2b90-1c4d-4e7a-8b25-000000000001"
        const val RESIDENT = "648073abc4c0c51953019cd4"
    }
}
