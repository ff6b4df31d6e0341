/*
 * Tracks a backup request: idle, submitting, or awaiting an action refresh.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions

internal enum class BackupRequestState {
    Idle,
    Submitting,
    WaitingForActionRefresh
}
