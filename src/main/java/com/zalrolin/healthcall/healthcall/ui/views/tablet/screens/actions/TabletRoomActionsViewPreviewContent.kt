/*
 * Renders TabletRoomActionsView for room "203" from mock gateway data, for previews. The room's
 * actions go into a TabletActionListState with an empty retry. The active personnel code "1234"
 * maps to one preview smartphone UUID. Action confirmation is off, the presence badge prompt is
 * closed, and no NFC scan is pending. Every event callback is a no-op, so interactions change
 * nothing.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions

import androidx.compose.runtime.Composable

import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomMockGateway
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionListState

/**
 * Exposes the preview as a composable lambda value rather than a function. A caller must invoke
 * room203Preview from inside a composable context, which it needs because it loads mock data and
 * composes the view.
 */
internal object TabletRoomActionsViewPreviewContent {
  // Preview content: room "203" from the mock gateway with no-op callbacks.
  internal val room203Preview: @Composable () -> Unit = {
    val room = TabletRoomMockGateway.loadRoom("203")
    val actions = TabletRoomMockGateway.loadRoom("203").actions
    val actionListState = TabletActionListState(
        actions,
        false,
        null,
        retry = {},
    )
    val smartphoneUuidsByPersonnelCode = mapOf("1234" to "phone-preview")
    TabletRoomActionsView(
        roomNumber = "203",
        tabletUuid = "tablet-preview",
        clientNumber = "525287",
        roomContext = room,
        onRoomContextChanged = {},
        onResidentStatusChanged = { _, _ -> },
        actionsState = actionListState,
        activePersonnelCode = "1234",
        smartphoneUuidsByPersonnelCode = smartphoneUuidsByPersonnelCode,
        requireActionConfirmation = false,
        confirmedAction = null,
        onConfirmedActionConsumed = {},
        onActionConfirmationRequested = { _, _ -> },
        presenceBadgePromptOpen = false,
        onPresenceBadgePromptRequested = { _, _ -> },
        onPresenceBadgePromptConsumed = {},
        onPresenceBadgePromptFailed = {},
        pendingNfcScan = null,
        onNfcBadgeScanConsumed = {},
        onRoomEmptied = {},
        onNotification = {},
        onLastCaregiverLeft = {},
        onOpenPlannedCare = { _, _, _ -> },
        onOpenPlannedTech = { _, _, _ -> },
        onOpenActage = { _, _, _ -> },
        onHealthcallLogoClick = {},
    )
  }
}
