package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions

import androidx.compose.runtime.Composable

import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomMockGateway
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionListState

/**
 * Preview content only: room "203" from TabletRoomMockGateway, with every callback a no-op.
 */
internal object ComposableSingletonsTabletRoomActionsViewKt {
  // Preview content: room "203" from the mock gateway with no-op callbacks.
  internal val lambda_888076193: @Composable () -> Unit = {
    val room = TabletRoomMockGateway.loadRoom("203")
    val actions = TabletRoomMockGateway.loadRoom("203").actions
    val actionListState = TabletActionListState(
        actions,
        false,
        null,
        onOpenActionsList = {},
    )
    val presenceByDeviceMapId = mapOf("1234" to "phone-preview")
    TabletRoomActionsView(
        roomId = "203",
        entityId = "tablet-preview",
        monitoredBuildingId = "525287",
        sharedRoomContext = room,
        onRoomContextChanged = {},
        onRelativeStatusChanged = { _, _ -> },
        actionListState = actionListState,
        deviceId = "1234",
        presenceByDeviceId = presenceByDeviceMapId,
        isAbsenceRequestSubmitting = false,
        residentRelativeModel = null,
        onSubmitAbsenceDialog = {},
        onCallAction = { _, _ -> },
        isCallOptionsLoading = false,
        onCallAgain = { _, _ -> },
        onAbsenceRequestDialog = {},
        onAbsenceReasonChanged = {},
        absenceRequestModel = null,
        onAbsenceHandlingRequestDialog = {},
        onAbsenceHandlingRequestSubmit = {},
        onResidentNotificationDialog = {},
        onCreateResidentNotification = {},
        onSendResidentAudioFeedback = { _, _, _ -> },
        onSendResidentTextFeedback = { _, _, _ -> },
        onSendResidentCareLogFeedback = { _, _, _ -> },
        onConsumeCallResult = {},
    )
  }
}
