package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions

/**
 * Internal, so TabletRoomActionsView.kt in this package can use it.
 */
internal enum class HandlingRequestState {
    Idle,
    Submitting,
    WaitingForActionRefresh
}
