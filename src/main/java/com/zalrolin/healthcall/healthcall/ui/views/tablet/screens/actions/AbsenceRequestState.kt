package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions

/**
 * Private at top level, so only code in this file can reference these states.
 */
private enum class AbsenceRequestState {
    Idle,
    Submitting,
    WaitingForActionRefresh
}
