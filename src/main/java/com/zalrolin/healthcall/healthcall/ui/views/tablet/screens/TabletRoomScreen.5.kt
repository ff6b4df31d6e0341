package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomContext
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.services.led.TabletLedFeedbackController
import com.zalrolin.healthcall.healthcall.ui.views.maintenance.MaintenanceActivity
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionListState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationRequest
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationStatus
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletBadgePromptPurpose
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletConfirmedAction
import com.zalrolin.healthcall.healthcall.ui.views.tablet.notifications.TabletNotificationContent
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomNfcScan
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomPresencesState

// This file holds part of the tablet room screen's helpers: the callbacks that
// react to workflow results, confirmations and panel actions, and the small
// functions that write to the screen's state holders. The members below are
// declared elsewhere in this file and are used here:
//
// private fun MutableState<Boolean>.setPanelVisible(value: Boolean)
// private fun MutableState<Boolean>.setMenuVisible(value: Boolean)
// private fun MutableLongState.getRequestCounter(): Long
// private fun MutableState<TabletActionConfirmationState?>.getPendingConfirmation(): TabletActionConfirmationState?

private fun dismissWorkflow(workflowState: MutableState<TabletResidentWorkflow?>) {
    workflowState.setWorkflow(null)
}

private fun onActageSaved(
    workflow: TabletResidentWorkflow.Actage,
    actionListState: TabletActionListState,
    presencesState: TabletRoomPresencesState,
    workflowState: MutableState<TabletResidentWorkflow?>,
    notificationState: MutableState<TabletNotificationContent?>,
) {
    // The name comes from the workflow parameter, not from workflowState, so clearing the state
    // just below does not affect it.
    val resident = workflow.context.resident
    val residentName = "${resident.firstname} ${resident.lastname}"
    // The workflow is closed first, then the action list and presences are reloaded so the saved
    // actage is reflected.
    workflowState.setWorkflow(null)
    actionListState.retry()
    presencesState.refresh()
    notificationState.setNotification(
        TabletNotificationContent(
            title = "Actage validé",
            message = "L'actage a été enregistré pour $residentName.",
            null,
        ),
    )
}

private fun onActagePresenceLost(
    presencesState: TabletRoomPresencesState,
    workflowState: MutableState<TabletResidentWorkflow?>,
    notificationState: MutableState<TabletNotificationContent?>,
) {
    // Unlike the saved path, the action list is not reloaded here; only presences are refreshed
    // and the workflow is closed.
    workflowState.setWorkflow(null)
    presencesState.refresh()
    notificationState.setNotification(
        TabletNotificationContent(
            title = "Présence requise",
            message = "Le soignant n’est plus présent dans la chambre. L'actage a été fermé.",
            null,
        ),
    )
}

private fun dismissWorkflowState(workflowState: MutableState<TabletResidentWorkflow?>) {
    workflowState.setWorkflow(null)
}

private fun onTasksValidated(
    actionListState: TabletActionListState,
    presencesState: TabletRoomPresencesState,
    workflowState: MutableState<TabletResidentWorkflow?>,
    notificationState: MutableState<TabletNotificationContent?>,
    selectedCount: Int,
) {
    workflowState.setWorkflow(null)
    actionListState.retry()
    presencesState.refresh()
    // The count is shown as given: 3 gives "3 tâche(s) ont été validée(s).", and 0 is not filtered
    // out.
    notificationState.setNotification(
        TabletNotificationContent(
            title = "Tâches validées",
            message = "$selectedCount tâche(s) ont été validée(s).",
            null,
        ),
    )
}

private fun onRoadmapPresenceLost(
    presencesState: TabletRoomPresencesState,
    workflowState: MutableState<TabletResidentWorkflow?>,
    notificationState: MutableState<TabletNotificationContent?>,
) {
    // Same sequence as the actage presence loss; only the notification text names the roadmap.
    workflowState.setWorkflow(null)
    presencesState.refresh()
    notificationState.setNotification(
        TabletNotificationContent(
            title = "Présence requise",
            message = "Le soignant n’est plus présent dans la chambre. La feuille de route a été fermée.",
            null,
        ),
    )
}

private fun dismissRoadmapState(workflowState: MutableState<TabletResidentWorkflow?>) {
    workflowState.setWorkflow(null)
}

private fun onMaintenanceValidated(
    actionListState: TabletActionListState,
    presencesState: TabletRoomPresencesState,
    workflowState: MutableState<TabletResidentWorkflow?>,
    notificationState: MutableState<TabletNotificationContent?>,
    selectedCount: Int,
) {
    workflowState.setWorkflow(null)
    // The list and presences are reloaded after validation, as for the care tasks; only the
    // notification text differs.
    actionListState.retry()
    presencesState.refresh()
    notificationState.setNotification(
        TabletNotificationContent(
            title = "Maintenance validée",
            message = "$selectedCount tâche(s) de maintenance ont été validée(s).",
            null,
        ),
    )
}

private fun onMaintenancePresenceLost(
    presencesState: TabletRoomPresencesState,
    workflowState: MutableState<TabletResidentWorkflow?>,
    notificationState: MutableState<TabletNotificationContent?>,
) {
    workflowState.setWorkflow(null)
    presencesState.refresh()
    notificationState.setNotification(
        TabletNotificationContent(
            title = "Présence requise",
            message = "Le soignant n’est plus présent dans la chambre. La maintenance a été fermée.",
            null,
        ),
    )
}

private fun onRoomContextSelected(roomContextState: MutableState<TabletRoomContext?>, context: TabletRoomContext) {
    roomContextState.setRoomContext(context)
}

/**
 * Clearing drops the confirmed action.
 */
private fun onConfirmedActionCleared(confirmedActionState: MutableState<TabletConfirmedAction?>) {
    confirmedActionState.setConfirmedAction(null)
}

private fun onConfirmationRequested(
    requestCounter: MutableLongState,
    confirmationState: MutableState<TabletActionConfirmationState?>,
    action: TabletActionAvailability,
    resident: Resident?,
) {
    // The counter is bumped before the request is built, so requestId is the new value: from 4 the
    // request gets 5. Two requests for the same button and resident therefore still carry
    // different ids.
    requestCounter.setRequestCounter(requestCounter.getRequestCounter() + 1L)
    confirmationState.setConfirmationState(
        TabletActionConfirmationState(
            TabletActionConfirmationRequest(
                requestId = requestCounter.getRequestCounter(),
                buttonId = action.button.id,
                buttonLabel = action.button.label,
                residentId = resident?.id,
                residentName = resident?.let { "${it.firstname} ${it.lastname}" },
            ),
        ),
    )
}

/**
 * Shares its counter with onConfirmationRequested, so a presence prompt and a plain confirmation
 * never get the same requestId.
 */
private fun onPresenceRequiredRequested(
    requestCounter: MutableLongState,
    pendingConfirmationState: MutableState<TabletActionConfirmationState?>,
    action: TabletActionAvailability,
    resident: Resident?,
) {
    // Increment first, then read back, as in onConfirmationRequested; reading before the set would
    // reuse the previous request's id.
    requestCounter.setRequestCounter(requestCounter.getRequestCounter() + 1L)
    pendingConfirmationState.setPendingConfirmation(
        TabletActionConfirmationState(
            TabletActionConfirmationRequest(
                requestId = requestCounter.getRequestCounter(),
                buttonId = action.button.id,
                buttonLabel = action.button.label,
                residentId = resident?.id,
                residentName = resident?.let { "${it.firstname} ${it.lastname}" },
                purpose = TabletBadgePromptPurpose.PRESENCE_REQUIRED,
            ),
        ),
    )
}

/**
 * This has the same effect as onPresenceRequirementDismissed; both clear the pending prompt
 * whatever its status.
 */
private fun onPresenceRequirementCancelled(pendingConfirmationState: MutableState<TabletActionConfirmationState?>) {
    pendingConfirmationState.setPendingConfirmation(null)
}

private fun onPresenceRequirementRejected(pendingConfirmationState: MutableState<TabletActionConfirmationState?>, message: String) {
    // With no pending prompt, copy is skipped and null is written back, so a late rejection cannot
    // bring back a prompt that was already cancelled or dismissed.
    val current = pendingConfirmationState.getPendingConfirmation()
    // Keeps requestId, button and purpose and changes only status and message, so the open prompt
    // shows the failure instead of being replaced.
    pendingConfirmationState.setPendingConfirmation(
        current?.copy(
            status = TabletActionConfirmationStatus.FAILURE,
            message = message,
        ),
    )
}

private fun onSearchNfcScanCleared(nfcScanState: MutableState<TabletRoomNfcScan?>) {
    nfcScanState.setNfcScan(null)
}

private fun onActionsPulledDown(actionsRevealState: MutableState<Boolean>, active: Boolean) {
    // This path only closes the panel; active == true leaves it as is, and opening goes through
    // onActionsPanelShown.
    if (!active) {
        actionsRevealState.setPanelVisible(false)
    }
}

private fun onNotificationShown(notificationState: MutableState<TabletNotificationContent?>, notification: TabletNotificationContent) {
    notificationState.setNotification(notification)
}

private fun onNotificationCleared(notificationState: MutableState<TabletNotificationContent?>) {
    notificationState.setNotification(null)
}

/**
 * Null closes the display; there is no separate visibility flag.
 */
private fun onDisplayClosed(displayState: MutableState<String?>) {
    displayState.setDisplayText(null)
}

/**
 * There is a single workflow holder, so starting planned care replaces any workflow that is
 * already open.
 */
private fun onPlannedCareRequested(
    workflowState: MutableState<TabletResidentWorkflow?>,
    resident: Resident,
    personnelCode: String,
    smartphoneUuid: String,
) {
    workflowState.setWorkflow(
        TabletResidentWorkflow.PlannedCare(
            TabletResidentWorkflowContext(resident, personnelCode, smartphoneUuid),
        ),
    )
}

private fun onPlannedTechRequested(
    workflowState: MutableState<TabletResidentWorkflow?>,
    resident: Resident,
    personnelCode: String,
    smartphoneUuid: String,
) {
    workflowState.setWorkflow(
        TabletResidentWorkflow.PlannedTech(
            TabletResidentWorkflowContext(resident, personnelCode, smartphoneUuid),
        ),
    )
}

private fun onActageRequested(
    workflowState: MutableState<TabletResidentWorkflow?>,
    resident: Resident,
    personnelCode: String,
    smartphoneUuid: String,
) {
    workflowState.setWorkflow(
        TabletResidentWorkflow.Actage(
            TabletResidentWorkflowContext(resident, personnelCode, smartphoneUuid),
        ),
    )
}

private fun onActionsPanelShown(actionsRevealState: MutableState<Boolean>) {
    actionsRevealState.setPanelVisible(true)
}

private fun onConfirmationDismissed(confirmationState: MutableState<TabletActionConfirmationState?>) {
    confirmationState.setConfirmationState(null)
}

private fun onPresenceRequirementDismissed(pendingConfirmationState: MutableState<TabletActionConfirmationState?>) {
    pendingConfirmationState.setPendingConfirmation(null)
}

private fun onSearchQueryChanged(searchQueryState: MutableState<String?>, query: String) {
    searchQueryState.setSearchQuery(query)
}

private fun onMaintenanceMenuClicked(menuVisibleState: MutableState<Boolean>, context: Context) {
    // The menu is hidden before the activity starts, so it is already closed if the user comes
    // back to this screen.
    menuVisibleState.setMenuVisible(false)
    context.startActivity(Intent(context, MaintenanceActivity::class.java))
}

private fun onMaintenanceMenuDismissed(menuVisibleState: MutableState<Boolean>) {
    menuVisibleState.setMenuVisible(false)
}

/**
 * Every MutableState<String?> setter here writes the same way; the function name is the only thing
 * that ties a call to the right holder.
 */
private fun MutableState<String?>.setDisplayText(value: String?) {
    this.value = value
}

private fun MutableState<String?>.setInputText(value: String?) {
    this.value = value
}

private fun MutableState<TabletResidentWorkflow?>.setWorkflow(value: TabletResidentWorkflow?) {
    this.value = value
}

private fun MutableState<Map<String, String>?>.setRoomLabels(value: Map<String, String>?) {
    this.value = value
}

private fun MutableState<TabletRoomContext?>.setRoomContext(value: TabletRoomContext?) {
    this.value = value
}

private fun MutableState<TabletNotificationContent?>.setNotification(value: TabletNotificationContent?) {
    this.value = value
}

private fun MutableIntState.setCounter(value: Int) {
    intValue = value
}

private fun MutableState<String?>.setSearchQuery(value: String?) {
    this.value = value
}

private fun MutableState<TabletRoomNfcScan?>.setNfcScan(value: TabletRoomNfcScan?) {
    this.value = value
}

private fun MutableState<String?>.setSelectedCode(value: String?) {
    this.value = value
}

/**
 * setElapsedMillis, setTimeoutMillis and setRequestCounter accept any MutableLongState, so passing
 * the wrong holder still compiles.
 */
private fun MutableLongState.setElapsedMillis(value: Long) {
    longValue = value
}

private fun MutableLongState.setTimeoutMillis(value: Long) {
    longValue = value
}

private fun MutableState<TabletActionConfirmationState?>.setConfirmationState(value: TabletActionConfirmationState?) {
    this.value = value
}

private fun MutableState<TabletActionConfirmationState?>.setPendingConfirmation(value: TabletActionConfirmationState?) {
    this.value = value
}

private fun MutableState<TabletConfirmedAction?>.setConfirmedAction(value: TabletConfirmedAction?) {
    this.value = value
}

private fun MutableLongState.setRequestCounter(value: Long) {
    longValue = value
}

// Releases the LED feedback when the screen leaves the composition.
private fun DisposableEffectScope.ledFeedbackEffect(
    feedbackController: TabletLedFeedbackController,
): DisposableEffectResult = onDispose { feedbackController.dispose() }
