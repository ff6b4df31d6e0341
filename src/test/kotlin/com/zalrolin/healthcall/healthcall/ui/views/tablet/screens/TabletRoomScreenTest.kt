/*
 * Robolectric tests of the tablet's room screen for room 101, run in French on a 1280×800 dp
 * screen against a stub HTTP server. Each test shows the screen and drives it through text taps,
 * NFC badge scans from the badge helpers, and presences toggled directly on the server. It then
 * checks both the visible messages and the requests the server recorded. HTTP callbacks land on
 * the main looper, so every wait idles that looper while polling. The LED test also moves its
 * clock on so the paced strip writes can finish.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.helpers.TabletDisplayPreferences
import com.zalrolin.healthcall.healthcall.ui.views.maintenance.MaintenanceActivity
import healthcall.stubs.LedStripStandIn
import com.zalrolin.healthcall.healthcall.TestServer
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import healthcall.stubs.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private const val TABLET = "7a1d0c3e-5b2f-4c8a-9e61-000000000101"
private const val CLIENT = "525287"
/**
 * This is a second badge in LEA's format: personnel code 5678, then its phone's UUID. The light
 * request path carries that UUID when this badge confirms.
 */
private const val THOMAS = "HC_V2|5678|3f6e2b90-1c4d-4e7a-8b25-000000000002"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1280dp-h800dp", shadows = [BadgePhone::class])
class TabletRoomScreenTest {
    /**
     * This is not a rule on its own; hostRules wraps it so the activity is registered before
     * launch.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = hostRules(compose)

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // The server is assigned before each test, so the screen under test and the assertions
        // read the same server's state.
        server = TestServer.fresh()
        // The compose rule has already launched its activity by now, so its NFC adapter can be
        // enabled.
        enableNfc(compose.activity)
    }

    /** Bumping it puts a new screen in place of the shown one. */
    private var screenKey by mutableIntStateOf(0)

    private fun showRoom() {
        // Wrapping the screen in key(screenKey) is what makes a bump rebuild it. The resident's
        // name showing is the sign that the room has loaded.
        compose.setContent { HealthcallTheme(false) { key(screenKey) { TabletRoomScreen("101", TABLET, CLIENT) } } }
        waitFor("Marc-André Lefort")
    }

    /** The actions of the pager's second page (door, phone call, heating), once the actions are (re)loaded. */
    private fun nextActionPage() = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        // If the light button is not on screen yet, the swipe fails, is caught and is retried for
        // up to 10 s. One successful swipe ends the wait.
        runCatching { compose.onNodeWithText("Lumière").performTouchInput { swipeLeft() } }.isSuccess
    }

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // The HTTP callbacks are posted to the main looper, which compose only runs on new frames.
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); has(text) }

    /** A tap on a button still sliding in can land beside it: it is tried again. */
    private fun click(text: String) = compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(text).performClick() }.isSuccess }

    private fun scan(payload: String) = scanBadge(compose.activity, payload)

    /** Arrival or departure of [code] registered on the server without the tablet. */
    private fun toggleOnServer(code: String) {
        // This posts to the login endpoint the tablet itself uses. check throws
        // IllegalStateException on any status but 200, which fails the test before the screen
        // loads.
        val connection = URL("${server.tabletBaseUrl}/tab/login/$TABLET?clientNumber=$CLIENT").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("""{"code":"$code"}""".toByteArray()) }
        check(connection.responseCode == 200)
    }

    /** The LED commands pause between writes (SystemClock.sleep), which only ends as the clock moves on. */
    private fun waitForLed(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Each poll moves the looper clock on by 100 ms, so fifty polls advance it 5 s before the
        // condition is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    /**
     * This is the number of requests the stub server recorded under exactly that path.
     */
    private fun requests(path: String) = server.state.requests(path).size

    @Test
    fun showsTheRoomIdleWithItsResidentsAndPresentStaff() {
        // Code 5678 is made present before the screen loads, so its holder must appear among the
        // present staff without any scan.
        toggleOnServer("5678")
        showRoom()
        waitFor("Thomas Bernard")
        assertTrue(has("Chambre 101"))
    }

    @Test
    fun aServerErrorShowsTheErrorStateAndRetryLoadsTheRoom() {
        // The tablet API URL is read from this property. The loopback address given here is
        // expected to end in a network error until the server's URL is put back.
        System.setProperty("healthcall.tablet.api.url", "http://127.0.0.1:1/api")
        compose.setContent { HealthcallTheme(false) { TabletRoomScreen("101", TABLET, CLIENT) } }
        waitFor("Erreur réseau")
        System.setProperty("healthcall.tablet.api.url", server.tabletBaseUrl)
        click("Réessayer")
        // The first retry after restoring the URL still ends on the unavailable message. A second
        // retry is needed before the resident shows.
        compose.waitUntil(10_000) { has("Informations de la chambre indisponibles") }
        click("Réessayer")
        waitFor("Marc-André Lefort")
    }

    @Test
    fun aBadgeChecksInThenOutAndARepeatWithinTheGuardIsIgnored() {
        showRoom()
        scan(LEA)
        compose.waitUntil(10_000) { has("Lumière") && has("présent(e) dans la chambre") }
        // One badge read makes one login request and one collaborator request, and leaves only
        // code 1234 present in room 101.
        assertEquals(listOf("1234"), server.state.presentCodes("101"))
        assertEquals(1, requests("/tab/login"))
        assertEquals(1, requests("/tab/collaborator"))

        // This scan also idles the looper 2.1 s, yet sends no second login, so the repeat guard is
        // not passed by the looper clock alone.
        scan(LEA)
        compose.waitForIdle()
        assertEquals(1, requests("/tab/login"))

        // Real time has to pass as well. After 3 s the third scan counts as a departure: the
        // screen drops back to its idle toggle and no code is left present.
        Thread.sleep(3_000)
        scan(LEA)
        waitFor("Afficher les actions par défaut")
        assertEquals(emptyList<String>(), server.state.presentCodes("101"))
    }

    @Test
    fun theRoomControlsAndHandlingSendOneRequestEachAndNotify() {
        showRoom()
        compose.checkIn()
        // Light and handling are on the first page of actions; the door needs the swipe to the
        // second page.
        click("Lumière")
        waitFor("Commande lumière envoyée")
        click("Prise en charge")
        waitFor("Prise en charge enregistrée")
        nextActionPage()
        click("Porte")
        waitFor("Commande porte envoyée")
        // The light and door paths end with the phone UUID from LEA's badge, and each command was
        // sent exactly once.
        assertEquals(1, requests("/mob/light/3f6e2b90-1c4d-4e7a-8b25-000000000001"))
        assertEquals(1, requests("/mob/door/3f6e2b90-1c4d-4e7a-8b25-000000000001"))
        assertEquals(1, server.state.handlingCount("101"))
    }

    @Test
    fun absenceFlipsTheResidentsStatus() {
        showRoom()
        compose.checkIn()
        click("Absence")
        waitFor("Absence déclarée")
        // This is checked on the server, not on screen: the resident with this id is now absent.
        assertEquals("absent", server.state.residentStatus("648073abc4c0c51953019cd4"))
    }

    @Test
    fun aPhoneCallWithSeveralDestinationsOffersAChoiceAndStartsTheChosenOne() {
        showRoom()
        compose.checkIn()
        nextActionPage()
        click("Appel")
        waitFor("Mode d'appel")
        // Picking a destination starts a VIEW intent with the cloudsip scheme and that destination
        // as host. nextStartedActivity takes the intent off the shadow's queue.
        click("2101")
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("cloudsip://2101", started.dataString)
    }

    @Test
    fun anActionTheTabletDoesNotSendIsOnlySimulated() {
        showRoom()
        compose.checkIn()
        nextActionPage()
        click("Chauffage")
        // Heating sends no request here; the tablet only shows a simulated-action message.
        waitFor("Chauffage : action simulée")
    }

    @Test
    fun anUnidentifiedCaregiverConfirmsByBadgeAndARefusedBadgeIsTold() {
        // Code 1234 is present from the start, but the screen has no identified user, so protected
        // actions ask for a badge first.
        toggleOnServer("1234")
        showRoom()
        waitFor("Léa Martin")
        click("Présence(s)")
        click("Absence")
        waitFor("Confirmation d’identité")
        // A payload that does not read as a known badge is refused on screen.
        scan("HC_V2|12a4|x")
        waitFor("Ce badge n’est pas reconnu.")
        scan(THOMAS)
        waitFor("Cette action n’est pas autorisée pour ce membre du personnel.")
        // The two refused scans together produced exactly one authorization request.
        assertEquals(1, requests("/tab/authorization"))

        // Closing the dialog leaves the action unsent. The next protected action asks again, and
        // LEA's badge both confirms it and sends the light once with LEA's phone UUID.
        compose.onNodeWithContentDescription("Annuler").performClick()
        click("Lumière")
        waitFor("Confirmation d’identité")
        scan(LEA)
        waitFor("Commande lumière envoyée")
        assertEquals(1, requests("/mob/light/3f6e2b90-1c4d-4e7a-8b25-000000000001"))
    }

    @Test
    fun aCaregiverNotPresentConfirmsByBadgeOnceTheActionsAreReloadedForHim() {
        toggleOnServer("1234")
        showRoom()
        waitFor("Léa Martin")
        click("Présence(s)")
        click("Lumière")
        waitFor("Confirmation d’identité")
        scan(THOMAS)
        waitFor("Commande lumière envoyée")
        assertEquals(1, requests("/mob/light/3f6e2b90-1c4d-4e7a-8b25-000000000002"))
    }

    @Test
    fun theDisplayPreferenceTogglesAndIsKept() {
        showRoom()
        // The toggle is stored at once, so the preference reads true before any rebuild.
        click("Afficher les actions par défaut")
        assertTrue(TabletDisplayPreferences.showActionsByDefault(compose.activity))
        // The rebuilt screen must read the stored preference and so offer to hide the actions.
        screenKey++
        waitFor("Masquer les actions par défaut")
        click("Masquer les actions par défaut")
        assertFalse(TabletDisplayPreferences.showActionsByDefault(compose.activity))
    }

    @Test
    fun theDisplayModeSwitchesBackOnTheSameScreen() {
        showRoom()
        // Both labels belong to one button whose text flips within the same composition, with no
        // key bump.
        click("Afficher les actions par défaut")
        click("Masquer les actions par défaut")
        assertFalse(TabletDisplayPreferences.showActionsByDefault(compose.activity))
    }

    @Test
    fun fiveTapsOnTheLogoOpenThePinDialogAndTheMaintenancePinOpensMaintenance() {
        showRoom()
        // The logo is taken to be the first clickable node in the tree.
        val logo = compose.onAllNodes(hasClickAction())[0]
        // Five taps in a row open the authentication dialog.
        repeat(5) { logo.performClick() }
        waitFor(compose.activity.getString(R.string.auth_required))
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        click(compose.activity.getString(R.string.validate))
        // A wrong code keeps the dialog open with an error. The second code, typed over the first,
        // starts the maintenance activity.
        waitFor(compose.activity.getString(R.string.incorrect_code))
        compose.onNode(hasSetTextAction()).performTextReplacement("002024")
        click(compose.activity.getString(R.string.validate))
        assertEquals(MaintenanceActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component?.className)
        // the next opening starts empty, so it cannot be validated at once
        repeat(5) { logo.performClick() }
        waitFor(compose.activity.getString(R.string.auth_required))
        // The disabled state is checked on the node itself rather than by a tap that could be
        // ignored.
        compose.onNodeWithText(compose.activity.getString(R.string.validate)).assertIsNotEnabled()
    }

    @Test
    fun theLedShowsThePresenceColourAndStaysRedWhileABackupIsActive() {
        LedStripStandIn().use { strip ->
            System.setProperty("healthcall.led.device", strip.devicePath)
            try {
                showRoom()
                compose.checkIn()
                // The presence colour only lasts a while; the backup colour stays.
                waitForLed { "KEEP:GREEN:0:255" in strip.commands }
                click("Demande de renfort")
                // Here the server has counted the backup request and RED's last write is full on.
                // GREEN's last write is then zero, while the earlier 255 write is still found in
                // strip.commands.
                waitForLed { server.state.backupCount("101") == 1 && strip.channels["RED"] == "KEEP:RED:0:255" }
                assertEquals("KEEP:GREEN:0:0", strip.channels["GREEN"])
            } finally {
                // The property is cleared so that it does not outlive this test.
                System.clearProperty("healthcall.led.device")
            }
        }
    }
}
