package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions

/**
 * Private at top level, so only code in this file can use it.
 */
private enum class HandlingRequestState {
    Idle,
    Submitting,
    WaitingForActionRefresh
}
