/*
 * Test helpers that let Robolectric Compose tests check in by NFC badge on the tablet. A shadow of
 * IsoDep answers every command with the text in BadgePhone.payload, followed by the success status
 * 90 00. scanBadge stores the payload, builds a mock ISO-DEP tag and dispatches it through the
 * shadow NFC adapter, so hostRules and enableNfc must have run first. checkIn and checkInAndOpen
 * then poll the main looper until the screen shows the new presence and an action can be tapped.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

/** Léa Martin's badge: her personnel code and her phone's UUID. */
const val LEA = "HC_V2|1234|3f6e2b90-1c4d-4e7a-8b25-000000000001"

/** The phone held to the reader: it answers the SELECT of the badge AID with [payload]. */
@Implements(IsoDep::class)
class BadgePhone : ShadowIsoDep() {
    /**
     * Every command gets the same answer, whatever bytes it carries: the payload as UTF-8 bytes,
     * then 90 00.
     */
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = payload.toByteArray() + byteArrayOf(0x90.toByte(), 0x00)

    companion object {
        // This is kept in the companion because Robolectric creates the shadow itself. The value
        // stays from one scan to the next until scanBadge overwrites it.
        var payload = ""
    }
}

/** [compose] shows the screen in a plain ComponentActivity, which the app's manifest does not list. */
fun hostRules(compose: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    // This runs before the compose rule it wraps, so the activity is registered before that rule
    // launches it.
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}).around(compose)

/** The tablet's NFC reader, present and on. */
fun enableNfc(activity: Activity) {
    ShadowNfcAdapter.setNfcHardwareExists(true)
    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true)
}

/** A badge read by the tablet's NFC reader, once its cooldown after the previous read is over. */
fun scanBadge(activity: Activity, payload: String) {
    // Moving the looper clock on by 2.1 s lets the previous read's cooldown run out. The room test
    // shows this alone does not pass that screen's repeat guard, which also needs real time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100))
    BadgePhone.payload = payload
    // createMockTag is not public, so it is reached by reflection. The id bytes are arbitrary, and
    // the single tech 3 makes the reader open the tag as IsoDep, which BadgePhone answers.
    val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
        .invoke(null, byteArrayOf(1, 2, 3, 4), intArrayOf(3 /* ISO_DEP */), arrayOf(Bundle()), 0L) as Tag
    shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag)
}

// The HTTP callbacks are posted to the main looper, which compose only runs on new frames.
private fun AndroidComposeTestRule<*, ComponentActivity>.until(condition: () -> Boolean) =
    waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/**
 * This checks matches over the whole tree, so zero nodes gives false and several give true,
 * without the failure onNodeWithText would raise.
 */
private fun AndroidComposeTestRule<*, ComponentActivity>.has(text: String) =
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

/**
 * On the room screen shown, Léa checks in by badge. The actions are hers once the header shows her
 * among the present staff, after the presences are reloaded; a tap before that asks who taps.
 */
fun AndroidComposeTestRule<*, ComponentActivity>.checkIn() {
    scanBadge(activity, LEA)
    // This returns as soon as some caregiver is shown present, without checking which one, and it
    // times out after 20 s.
    until { has("présent(e) dans la chambre") && !has("Aucun soignant présent") }
}

/** Léa checks in, then taps the room's [action]. */
fun AndroidComposeTestRule<*, ComponentActivity>.checkInAndOpen(action: String) {
    checkIn()
    // The actions may still be sliding in: a tap that lands beside the button is tried again.
    until { runCatching { onNodeWithText(action).performClick() }.isSuccess }
}
