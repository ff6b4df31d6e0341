/*
 * Tests the maintenance activity in a wide tablet window. It covers app and device information,
 * the LED test buttons against a LedStripStandIn that records each command it receives, and the
 * breathing cycle's locking. It also covers the preference editor, the diagnostic log, deleting
 * all data and restarting. The LED tests point the controller at a device through the
 * healthcall.led.device system property, which the @After clears so no path leaks into the next
 * test. Helpers click by visible text after scrolling, and find confirm buttons by their dialog
 * ancestor.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zalrolin.healthcall.healthcall.MainActivity
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.services.led.LedStripController
import com.zalrolin.healthcall.healthcall.utils.DiagnosticLogger
import healthcall.stubs.LedStripStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class MaintenanceScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MaintenanceActivity>()

    /**
     * The three preference stores the screen edits and deletes; the tests that touch them set or
     * clear all three.
     */
    private val stores = listOf("MyPreferences", "theme_prefs", "device_info_prefs")
    private fun text(id: Int) = compose.activity.getString(id)
    private fun prefs(name: String) = compose.activity.getSharedPreferences(name, Context.MODE_PRIVATE)
    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()
    /**
     * Confirm buttons share their label with the button that opened the dialog, so the match is
     * limited to nodes inside a dialog.
     */
    private fun clickInDialog(label: String) = compose.onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()

    @After
    fun clearLedDevice() {
        System.clearProperty("healthcall.led.device")
    }

    @Test
    fun showsAppAndDeviceInformation() {
        compose.onNodeWithText(text(R.string.maintenance_app_information)).assertExists()
        // The version name followed by the version code in parentheses, as the screen formats
        // them.
        compose.onNodeWithText("1.2.35-tablet (51)").assertExists()
        // Device values come from Build, so these asserts follow whatever the Robolectric device
        // reports.
        compose.onNodeWithText("${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})").assertExists()
        compose.onNodeWithText("${Build.MANUFACTURER} ${Build.MODEL}").assertExists()
        compose.onNodeWithText(text(R.string.maintenance_device_uptime)).assertExists()
    }

    @Test
    fun ledTestSendsEachColourToTheStrip() {
        LedStripStandIn().use { strip ->
            System.setProperty("healthcall.led.device", strip.devicePath)
            val colours = listOf(R.string.led_strip_test_red to "RED", R.string.led_strip_test_green to "GREEN", R.string.led_strip_test_blue to "BLUE")
            for ((label, channel) in colours) {
                click(text(label))
                // Each colour ends with its channel held at full, such as KEEP:RED:0:255 for red.
                compose.waitUntil(5_000) { strip.channels[channel] == "KEEP:$channel:0:255" }
            }
            click(text(R.string.led_strip_test_off))
            compose.waitUntil(5_000) { strip.channels.values.all { it == "OFF" } }
            compose.waitUntil(5_000) { exists(text(R.string.led_strip_test_success)) }

            val off = "CLOSE:RED,GREEN,BLUE"
            // Each colour button turns the strip off and then sets all three channels. For red
            // this gives CLOSE:RED,GREEN,BLUE, then KEEP:RED:0:255, KEEP:GREEN:0:0 and
            // KEEP:BLUE:0:0. Green and blue follow the same pattern, and the off button adds one
            // more CLOSE, 13 commands in all.
            val expected = colours.flatMap { (_, lit) ->
                listOf(off) + listOf("RED", "GREEN", "BLUE").map { "KEEP:$it:0:${if (it == lit) 255 else 0}" }
            } + off
            assertEquals(expected, strip.commands)
        }
    }

    @Test
    fun ledTestShowsTheControllerFailureWithoutDeviceThenOpensThePortOnceItIsThere() {
        // A device path that does not exist, so every open fails.
        System.setProperty("healthcall.led.device", "/nonexistent/ttyLED")
        // a port left open by the last test fails to write and is closed: the next command opens
        click(text(R.string.led_strip_test_red))
        // The first failure is matched loosely; the second must name the open, showing that the
        // next command tries to open the port again.
        compose.waitUntil(5_000) { exists("LED impossible", substring = true) }
        click(text(R.string.led_strip_test_red))
        compose.waitUntil(5_000) { exists("Ouverture LED impossible", substring = true) }
        LedStripStandIn().use { strip ->
            System.setProperty("healthcall.led.device", strip.devicePath)
            click(text(R.string.led_strip_test_green))
            compose.waitUntil(5_000) { strip.channels["GREEN"] == "KEEP:GREEN:0:255" }
        }
    }

    @Test
    fun aCommandThatStopsTheBreathingCycleIsNotFollowedByItsWaitingCommand() {
        LedStripStandIn().use { strip ->
            System.setProperty("healthcall.led.device", strip.devicePath)
            // A controller built directly rather than through the screen, so the test can hold its
            // monitor.
            LedStripController().use { controller ->
                synchronized(controller) {
                    controller.startBreathingCycle(2)
                    // the cycle's thread has passed its check and waits for the lock
                    var breathing: Thread? = null
                    // Busy-waits for that exact thread name in the BLOCKED state; the synchronized
                    // block then yields the thread, which is joined below.
                    while (breathing == null) breathing = Thread.getAllStackTraces().keys
                        .firstOrNull { it.name == "HealthcallLedBreathing" && it.state == Thread.State.BLOCKED }
                    // turnOff runs while the cycle is parked, so the cycle must find itself
                    // stopped once it gets the lock.
                    controller.turnOff()
                    breathing
                }!!.join(5_000)
                Thread.sleep(300)
                // Only two CLOSE commands and no KEEP: the cycle's waiting command never reached
                // the strip.
                assertEquals(listOf("CLOSE:RED,GREEN,BLUE", "CLOSE:RED,GREEN,BLUE"), strip.commands)
            }
        }
    }

    @Test
    fun preferenceEditorAddsEditsAndDeletesAKey() {
        // The stores start empty, so the only key present is the one added here.
        stores.forEach { prefs(it).edit().clear().commit() }
        click(text(R.string.maintenance_shared_preferences_open))

        // The add label appears more than once; the first match is the one tapped.
        compose.onAllNodesWithText(text(R.string.maintenance_shared_preferences_add))[0].performClick()
        compose.onNodeWithText(text(R.string.maintenance_shared_preferences_key)).performTextInput("room")
        compose.onNodeWithText(text(R.string.maintenance_shared_preferences_value)).performTextInput("101")
        clickInDialog(text(R.string.save))
        // Keys added in the editor are written to MyPreferences.
        assertEquals("101", prefs("MyPreferences").getString("room", null))

        compose.onNodeWithText(text(R.string.maintenance_shared_preferences_edit)).performClick()
        compose.onNodeWithText(text(R.string.maintenance_shared_preferences_value)).performTextReplacement("102")
        clickInDialog(text(R.string.save))
        assertEquals("102", prefs("MyPreferences").getString("room", null))

        compose.onNodeWithText(text(R.string.maintenance_shared_preferences_delete)).performClick()
        // The delete label is both the row's button and the dialog's confirm, hence the
        // dialog-scoped match here.
        clickInDialog(text(R.string.maintenance_shared_preferences_delete))
        assertNull(prefs("MyPreferences").getString("room", null))
    }

    @Test
    fun diagnosticLogShowsRecordedEventsAndClearing() {
        // The entry is logged before the log screen opens, so the viewer must show entries
        // recorded earlier.
        DiagnosticLogger.error("GroovitApiClient", "Échec réseau GET", "IOException")
        click("Journal de diagnostic")
        compose.onNodeWithText("Échec réseau GET").assertExists()

        compose.onNodeWithText("Effacer").performClick()
        clickInDialog("Effacer")
        compose.onNodeWithText("Échec réseau GET").assertDoesNotExist()
        // Clearing empties the logger itself, not only the list on screen.
        assertTrue(DiagnosticLogger.entries().isEmpty())
    }

    @Test
    fun deleteAllDataClearsTheStoresAfterConfirmation() {
        stores.forEach { prefs(it).edit().putString("key", "value").commit() }
        DiagnosticLogger.info("Test", "before deletion")

        click(text(R.string.delete_all_data))
        // The first click only opens the confirmation; nothing is deleted yet.
        assertEquals("value", prefs("MyPreferences").getString("key", null))
        clickInDialog(text(R.string.delete_all_data))

        // After confirming, all three stores and the diagnostic log are empty.
        stores.forEach { assertTrue(prefs(it).all.isEmpty()) }
        assertTrue(DiagnosticLogger.entries().isEmpty())
    }

    @Test
    fun restartStartsTheAppAgainInANewTask() {
        click(text(R.string.maintenance_restart_app))
        clickInDialog(text(R.string.maintenance_restart_confirm))
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be among the flags, so MainActivity starts on a cleared
        // task.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    /**
     * Unlike assertExists, this returns false instead of failing, so waitUntil can poll it.
     */
    private fun exists(label: String, substring: Boolean = false) =
        compose.onAllNodesWithText(label, substring).fetchSemanticsNodes().isNotEmpty()
}
