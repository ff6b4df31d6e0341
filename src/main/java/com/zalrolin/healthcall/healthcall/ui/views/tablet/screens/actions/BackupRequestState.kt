package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions

/**
 * Same three states as AbsenceRequestState, but a separate type, so the two cannot be mixed up.
 */
private enum class BackupRequestState {
    Idle,
    Submitting,
    WaitingForActionRefresh
}
