/*
 * Drives ActionActivity against the stub server, opened for one resident through the ENTITY extra.
 * The roadmap and maintenance buttons start CareListActivity and TechListActivity. The actage
 * button fetches the resident's call and her room's acts before starting CallActingActivity, or
 * shows a toast when she has no call. Each test logs in with PhoneSession.start before opening the
 * screen. open keeps the controller so the @After can end that screen.
 */
package com.zalrolin.healthcall.healthcall.ui.views.action

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.ActageItem
import com.zalrolin.healthcall.healthcall.data.model.Call
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.ui.close
import com.zalrolin.healthcall.healthcall.ui.views.PhoneSession
import com.zalrolin.healthcall.healthcall.ui.views.callActage.CallActingActivity
import com.zalrolin.healthcall.healthcall.ui.views.plannedCare.CareListActivity
import com.zalrolin.healthcall.healthcall.ui.views.plannedTech.TechListActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActionActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var controller: ActivityController<ActionActivity>? = null
    private fun open(entity: Entity): Activity = Robolectric.buildActivity(ActionActivity::class.java,
        Intent(app, ActionActivity::class.java).putExtra("ENTITY", entity)).setup().also { controller = it }.get()

    @After
    fun closeActivity() {
        controller?.let { close(it) }
    }
    /**
     * Looks the button up by its resource's text as the app shows it, so changing a label only
     * means changing the resource.
     */
    private fun tap(id: Int) = compose.onNodeWithText(app.getString(id)).performClick()

    @Test
    fun theResidentsCaresTasksAndActageOpenTheirScreens() {
        PhoneSession.start()
        val jeanne = Entity("648074def4c0c51953019cd5", "Jeanne Dubois", "", EntityType.RESIDENT, roomNumber = "102")
        val activity = open(jeanne)

        tap(R.string.roadmap)
        // nextStartedActivity removes the intent from the queue, so the maintenance check below
        // reads the launch that follows.
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(CareListActivity::class.java.name, it.component?.className)
            // The care list receives the very Entity this screen was opened with, compared by
            // equality.
            assertEquals(jeanne, it.getParcelableExtra("ENTITY", Entity::class.java))
        }
        tap(R.string.maintenance)
        assertEquals(TechListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // her call (/mob/calls), then the acts of her room (/mob/enactment)
        tap(R.string.actage_title)
        var started: Intent? = null
        // The actage flow waits on two stub answers whose callbacks run on the main looper, so
        // each poll runs pending looper work. The first started intent is kept in started, because
        // taking it off the queue cannot be repeated.
        compose.waitUntil(5_000) { PhoneSession.advance(0); started = shadowOf(activity).nextStartedActivity; started != null }
        assertEquals(CallActingActivity::class.java.name, started!!.component?.className)
        assertEquals("102", started!!.getParcelableExtra("CALL", Call::class.java)!!.roomNumber)
        // Four acts for room 102, the same list whose photo codes CallActingActivityTest checks.
        assertEquals(4, started!!.getParcelableArrayListExtra("ACTION_LIST", ActageItem::class.java)!!.size)
    }

    @Test
    fun withoutACallTheActageSaysSo() {
        PhoneSession.start()
        // In the stub this resident of 101 has no call, so the flow stops at the call lookup.
        open(Entity("648073abc4c0c51953019cd4", "Marc-André Lefort", "", EntityType.RESIDENT, roomNumber = "101"))
        tap(R.string.actage_title)
        // The toast is posted to the main looper, hence advance(0) in every poll.
        compose.waitUntil(5_000) { PhoneSession.advance(0); ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_retrieve_call) }
    }
}
