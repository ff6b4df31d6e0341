/*
 * Checks the badge a logged-in phone emulates over NFC: the text payload format and the service's
 * answer to a SELECT by AID. V1 payloads carry only the code, and V2 payloads carry the code and a
 * device id. A code containing a non-digit is refused. The service answers from the stored user
 * and device uuid. So the same instance is first selected with nobody logged in, then again after
 * a user and uuid are saved.
 */
package com.zalrolin.healthcall.healthcall.services.nfc

import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthcallBadgeHceServiceTest {

    @Test
    fun payloadReadsBothVersionsAndRefusesAMalformedOne() {
        assertEquals(HealthcallBadgeIdentity("1234"), HealthcallNfcBadgePayload.identity("HC_V1|1234"))
        assertEquals(HealthcallBadgeIdentity("1234", "dev-1"), HealthcallNfcBadgePayload.identity("HC_V2|1234|dev-1"))
        // 12a4 contains a letter, so the whole V2 payload is refused and identity gives null.
        assertNull(HealthcallNfcBadgePayload.identity("HC_V2|12a4|dev-1"))
    }

    @Test
    fun selectOfTheAidGetsTheLoggedInUsersBadgeOrFileNotFound() {
        val service = Robolectric.buildService(HealthcallBadgeHceService::class.java).create().get()
        val select = HealthcallNfcBadgeProtocol.createSelectAidCommand()
        // With no user saved, the reply is only the two-byte ISO 7816 status word 6A82, which the
        // test name calls file not found.
        assertArrayEquals(byteArrayOf(0x6A, 0x82.toByte()), service.processCommandApdu(select, null))

        SharedPreferenceHelper.saveString("deviceUuid", "dev-1")
        UserManager.saveUser(Json.decodeFromString(USER_JSON))
        val response = service.processCommandApdu(select, null)
        // The last two bytes are the status word 90 00, success. The payload before them carries
        // the saved user's code and the stored device uuid.
        assertArrayEquals(byteArrayOf(0x90.toByte(), 0x00), response.copyOfRange(response.size - 2, response.size))
        assertEquals("HC_V2|1234|dev-1", HealthcallNfcBadgeProtocol.payload(response))
        assertTrue(HealthcallNfcBadgeProtocol.isSuccess(response))
    }

    private companion object {
        // Un utilisateur tel que /mob/logcollab le renvoie
        const val USER_JSON = """{"_id":"c0ffee000000000000000001","status":"available","sexe":"F","code":"1234",
            "email":"lea@example.org","nom":"Léa Martin","role":"IDE","tts":"fr-FR","disconnect_time":0,"duree":0,
            "photo":"","clientNumber":"525287","gsm":"","numreg":"","phoneCountry":"BE","mobile":{"text":"fr-FR","size":12.0},
            "login_date":"2024-01-01T08:00:00Z","notifications":{"call_lv_1":true,"call_lv_2":true,"call_lv_3":true,
            "login":true,"login_collab":true,"logout":true,"logout_collab":true,"treatment":true,"treatment_collab":true,
            "closure":true,"closure_collab":true,"presence":true,"reinforcement":true,"door":true,"door_sensitive":true},
            "smartphoneName":"Smartphone Rez 1"}"""
    }
}
