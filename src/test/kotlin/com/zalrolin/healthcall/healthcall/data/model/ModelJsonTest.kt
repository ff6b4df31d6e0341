/*
 * Round-trips the stub server's JSON answers through the app's serializable models and back, and
 * checks error bodies and Parcel round trips. fetch drives a client call to completion by idling
 * the Robolectric main looper, where the callbacks land, until a future settles or ten seconds
 * pass. Users and residents are decoded with the strict default Json, and care plans with the
 * client's own Json. Each is then re-encoded and compared, so a field that does not survive the
 * round trip shows up as an inequality.
 */
package com.zalrolin.healthcall.healthcall.data.model

import android.os.Looper
import android.os.Parcel
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.data.datasource.mockResident
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import java.util.concurrent.CompletableFuture
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModelJsonTest {

    // Les réponses arrivent sur le thread principal : on le fait tourner en attendant
    private fun fetch(request: ((String) -> Unit, (String) -> Unit) -> Unit): String {
        val body = CompletableFuture<String>()
        request({ body.complete(it) }, { body.completeExceptionally(AssertionError(it)) })
        val deadline = System.currentTimeMillis() + 10_000
        while (!body.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // An error callback completes the future exceptionally, so getNow throws instead of
        // returning. A timeout leaves the future incomplete, which gives null and the no-answer
        // error.
        return body.getNow(null) ?: throw AssertionError("Pas de réponse du serveur")
    }

    @Test
    fun theServersJsonDecodesIntoTheModelsAndBack() {
        TestServer.fresh()
        // User et Resident : Json strict, comme l'appli les lit
        val user = Json.decodeFromString<User>(fetch { ok, ko -> GroovitApiClient.postLoginPersonnel(PHONE, "1234", 80, false, ok, ko) })
        assertEquals("Léa Martin", user.nom)
        assertEquals(user, Json.decodeFromString<User>(Json.encodeToString(user)))

        val resident = Json.decodeFromString<Resident>(fetch { ok, ko -> GroovitApiClient.getOneResident(PHONE, RESIDENT, "525287", ok, ko) })
        assertEquals("101", resident.room)
        assertEquals(ResidentStatus.PRESENT, resident.status)
        // Every CareCategory entry must be a key of the resident's notification map, so a new enum
        // entry fails here unless the server's resident carries it too.
        assertEquals(CareCategory.entries.toSet(), resident.notifications!!.keys)
        assertEquals(resident, Json.decodeFromString<Resident>(Json.encodeToString(resident)))

        // Les appels, vers Call puis au format de l'API (lectureencours)
        val response = Json.decodeFromString<CallApiResponse>(fetch { ok, ko -> GroovitApiClient.appelEnCours(PHONE, "1234", ok, ko) })
        val calls = response.calls.map { mapCallApiItemToCall(it) }
        assertEquals(listOf("102"), calls.map { it.roomNumber })
        assertEquals("Jeanne Dubois", calls.single().entityList.single().name)
        // Only these five fields of the item are compared, not the whole item, after the calls go
        // through Call and back to the API format.
        val back = Json.decodeFromString<CallApiResponse>(calls.toApiResponseJson()).calls.single()
        val sent = response.calls.single()
        assertEquals(listOf(sent.number, sent.statusCode, sent.time, sent.delay, sent.entities), listOf(back.number, back.statusCode, back.time, back.delay, back.entities))

        // Feuille de route : Json de GroovitApiClient, soins et gestes techniques
        val list = ListSerializer(ResidentCareResponse.serializer())
        val cares = GroovitApiClient.json.decodeFromString(list, fetch { ok, ko -> GroovitApiClient.plannedCare(PHONE, "101", RESIDENT, ok, ko) })
        val care = cares.single().careList.first()
        assertEquals(CareType.MEDICATION, care.type)
        assertTrue(cares.single().techList.isNotEmpty())
        assertEquals(cares, GroovitApiClient.json.decodeFromString(list, GroovitApiClient.json.encodeToString(list, cares)))
    }

    @Test
    fun anErrorBodyWithANumberAsItsErrorDecodes() {
        // The error field arrives as a JSON number and must come out as the string 123, so the
        // model's decoder has to accept a number where a string is declared.
        assertEquals("123", Json.decodeFromString<ErrorApiResponse>("""{"statusCode":400,"error":123,"message":"Code inconnu"}""").error)
    }

    @Test
    fun anErrorBodyWithABooleanAsItsErrorDecodesWithoutIt() {
        // A boolean error must decode to null while the other fields still decode, rather than
        // failing the whole body.
        val response = Json.decodeFromString<ErrorApiResponse>("""{"statusCode":400,"error":true,"message":"Code inconnu"}""")
        assertNull(response.error)
        assertEquals("Code inconnu", response.message)
    }

    @Test
    fun aResidentCrossesAParcelUnchanged() {
        // Uses the mock resident with photo, archiveDate and careIsLate set to null, so the round
        // trip is checked with those fields null.
        val resident = mockResident.copy(photo = null, archiveDate = null, careIsLate = null)
        val parcel = Parcel.obtain()
        resident.writeToParcel(parcel, 0)
        // Rewinds the parcel so createFromParcel reads what writeToParcel just wrote; without it,
        // reading would start at the end of the data.
        parcel.setDataPosition(0)
        assertEquals(resident, Resident.CREATOR.createFromParcel(parcel))
    }

    /**
     * Identifiers that the stub's seed data answers to: a phone device uuid and a resident id.
     */
    private companion object {
        const val PHONE = "3f6e2b90-1c4d-4e7a-8b25-000000000001"
        const val RESIDENT = "648073abc4c0c51953019cd4"
    }
}
