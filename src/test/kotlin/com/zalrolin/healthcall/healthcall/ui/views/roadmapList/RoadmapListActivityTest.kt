/*
 * A Robolectric test of the roadmap screen, started through RoadmapListActivity.startActivity
 * exactly as the app starts it. It opens with a given resident array, which the screen replaces
 * with the /mob/residentsbycare result. The list refreshes every 10 PhoneSession steps: validating
 * a care elsewhere drops that resident, and a bad device uuid makes the refresh fail and show an
 * error with Retry. Tapping a resident then opens ActionActivity with that resident as the
 * "ENTITY" extra.
 */
package com.zalrolin.healthcall.healthcall.ui.views.roadmapList

import android.app.Activity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import com.zalrolin.healthcall.healthcall.ui.views.action.ActionActivity
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The fixed screen size keeps every resident row laid out for the clicks and text checks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RoadmapListActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun text(id: Int) = ApplicationProvider.getApplicationContext<android.app.Application>().getString(id)
    private fun until(ms: Long = 5_000, condition: () -> Boolean) = compose.waitUntil(ms) { PhoneSession.idle(); condition() }
    private fun exists(label: String) = compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private var opened: ActivityController<out Activity>? = null

    @After
    fun closeActivity() {
        opened?.let { PhoneSession.close(it) }
    }

    /** The roadmap, started as the code starts it. */
    private fun open(residents: Array<Resident>): ActivityController<RoadmapListActivity> {
        // A bare Activity serves as the caller, so that the intent built by startActivity can be
        // captured from its shadow.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        RoadmapListActivity.startActivity(caller, residents)
        // The roadmap is built from the very intent the caller started, so extras come through the
        // real start path.
        return Robolectric.buildActivity(RoadmapListActivity::class.java, shadowOf(caller).nextStartedActivity).setup().also { opened = it }
    }

    @Test
    fun residentsByCareAreListedRefreshedRetriedAndOpenTheirActions() {
        val server = PhoneSession.start()
        // The resident list is fetched straight from the stub server and decoded with the app's
        // own Json, so the objects match those the app uses.
        val all = GroovitApiClient.json.decodeFromString(ListSerializer(Resident.serializer()),
            PhoneSession.get(server, "/mob/residents/${PhoneSession.PHONE}?clientNumber=525287"))
        // opened with the residents at hand (Louis Moreau has nothing planned)
        val controller = open(all.filter { it.lastname == "Moreau" }.toTypedArray())

        // /mob/residentsbycare replaces them with the residents who have cares or tasks
        until { exists("Lefort") && exists("Dubois") && exists("Petit") && !exists("Moreau") }

        // Jeanne Dubois's only care is closed elsewhere: the next refresh (10 s) drops her
        PhoneSession.post(server, "/mob/validcare/${PhoneSession.PHONE}",
            """{"_id":"care-102-a","idCaresPlanning":"plan-102","code":"5678","comment":"","photo":"p.jpg","isPast":false,"audio":""}""")
        // Advancing 10 per poll reaches the next refresh, which no longer lists Dubois once her
        // only care is validated.
        until { PhoneSession.advance(10); !exists("Dubois") }
        assertEquals(true, exists("Lefort") && exists("Petit"))

        // a refresh that fails leaves an empty list with its error; Retry loads it again
        SharedPreferenceHelper.saveString("deviceUuid", "unknown-phone")
        // With an unknown device uuid the refresh fails, which leaves the list empty and shows the
        // load error.
        until { PhoneSession.advance(10); exists(text(R.string.load_error_title)) }
        // The real uuid is restored before Retry, so the reload can succeed.
        SharedPreferenceHelper.saveString("deviceUuid", PhoneSession.PHONE)
        compose.onNodeWithText(text(R.string.retry)).performClick()
        until { exists("Lefort") && !exists(text(R.string.load_error_title)) }

        // a resident opens the action screen
        compose.onNodeWithText("Marc-André Lefort").performClick()
        // The click starts ActionActivity from the roadmap itself, so its shadow holds the started
        // intent.
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(ActionActivity::class.java.name, started.component?.className)
        // The "ENTITY" extra carries the clicked resident's id.
        assertEquals("648073abc4c0c51953019cd4", started.getParcelableExtra("ENTITY", Entity::class.java)?.id)
    }
}
