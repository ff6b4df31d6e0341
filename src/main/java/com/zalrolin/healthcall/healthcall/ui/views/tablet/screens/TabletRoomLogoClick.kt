/*
 * Bundles the logo-tap handler with the context and the two state holders it needs into a
 * no-argument function. The screen can then pass it wherever a plain () -> Unit click callback is
 * expected.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Forwards a logo tap to the maintenance-code tap handler with the captured screen state.
internal class TabletRoomLogoClick(
    private val context: Context,
    private val maintenanceTapCount: MutableIntState,
    private val showMaintenanceCodeDialog: MutableState<Boolean>,
    private val onHealthcallLogoClick: (Context, MutableIntState, MutableState<Boolean>) -> Unit
) : () -> Unit {
    /**
     * Passes the state holders themselves, not their current values, so the handler's changes to
     * count and dialog reach the screen.
     */
    override fun invoke() {
        // Every tap calls the handler again with the same holders, so the handler does all the
        // counting.
        onHealthcallLogoClick(context, maintenanceTapCount, showMaintenanceCodeDialog)
    }
}
