package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions

/**
 * Internal, so TabletRoomActionsView.kt in this package can reference these states.
 */
internal enum class AbsenceRequestState {
    Idle,
    Submitting,
    WaitingForActionRefresh
}
