/*
 * Drives a tablet's room screen: it merges a locally loaded room with residents and presences
 * fetched by remembered state holders, loads actions for the present personnel codes, and picks a
 * loading, error, workflow, actions, hidden-actions or idle view. Badge reads go through
 * onNfcBadgeDetected, which either checks a pending action confirmation with authorize and
 * getButtonList or records an entry or exit with login. Results come back as writes to
 * MutableState holders created in TabletRoomScreen. Timed steps run on the composition's coroutine
 * scope, and LED feedback follows prompts, backup requests and presence scans.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomContext
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomMockGateway
import com.zalrolin.healthcall.healthcall.data.model.ActionButtonItem
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.TabletAuthorizationResponse
import com.zalrolin.healthcall.healthcall.data.model.TabletLoginResponse
import com.zalrolin.healthcall.healthcall.helpers.TabletDisplayPreferences
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient
import com.zalrolin.healthcall.healthcall.services.led.TabletLedFeedbackController
import com.zalrolin.healthcall.healthcall.services.nfc.HealthcallBadgeIdentity
import com.zalrolin.healthcall.healthcall.services.nfc.HealthcallNfcBadgePayload
import com.zalrolin.healthcall.healthcall.services.nfc.NfcBadgeReader
import com.zalrolin.healthcall.healthcall.ui.dialogs.PinCodeDialog
import com.zalrolin.healthcall.healthcall.ui.views.maintenance.MaintenanceAccess
import com.zalrolin.healthcall.healthcall.ui.views.maintenance.MaintenanceActivity
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionGridContent
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionListState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.rememberTabletActionList
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.LocalTabletBackupAlertActive
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationDialog
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationRequest
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationStatus
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletBadgePromptPurpose
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletConfirmedAction
import com.zalrolin.healthcall.healthcall.ui.views.tablet.notifications.TabletNotification
import com.zalrolin.healthcall.healthcall.ui.views.tablet.notifications.TabletNotificationContent
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomNfcScan
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomPresencesState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomResidentsState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.rememberTabletRoomPresences
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.rememberTabletRoomResidents
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actage.TabletActageScreen
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions.TabletRoomActionsView
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.idle.TabletRoomIdleView
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare.TabletPlannedCareScreen
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech.TabletPlannedTechScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * A notification is cleared this long after it is set. A different notification set meanwhile
 * restarts the wait: one shown at 0 s and replaced at 5 s stays until 14 s.
 */
private const val TABLET_NOTIFICATION_DURATION_MILLIS = 9_000L
/**
 * Window in milliseconds during which a second read of the last accepted payload is dropped,
 * measured from the time of that accepted scan.
 */
private const val NFC_DUPLICATE_GUARD_MILLIS = 3_000L
/**
 * Lower bound for how long the verifying status stays on screen. An answer after 200 ms waits
 * another 250 ms; an answer after 600 ms is shown at once.
 */
private const val MINIMUM_ACTION_CONFIRMATION_LOADING_MILLIS = 450L
/**
 * How long the success status stays shown before the confirmed action is handed to the actions
 * view and the dialog closes.
 */
private const val ACTION_CONFIRMATION_SUCCESS_DURATION_MILLIS = 600L
/**
 * Duration given to the LED controller for each presence flash after an accepted login.
 */
private const val LED_FEEDBACK_DURATION_MILLIS = 5_000L

/**
 * Entry point of the room screen. It owns every state holder for the room and passes them down, so
 * child views and badge handlers change the screen only by writing to these holders.
 */
@Composable
fun TabletRoomScreen(
    roomNumber: String,
    tabletUuid: String,
    clientNumber: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Null when the context is not an Activity; then no NFC reader is built and badge scans never
    // reach this screen.
    val activity = context as? Activity
    // This scope is cancelled when the screen leaves the composition, which also ends any pending
    // confirmation delays launched on it.
    val coroutineScope = rememberCoroutineScope()
    // Built once for the remembered scope, which stays the same while the screen is composed, so
    // prompt, backup and presence feedback all go through one controller.
    val tabletLedFeedbackController = remember(coroutineScope) {
        TabletLedFeedbackController(
            scope = coroutineScope
        )
    }
    // The mock room gives the starting context, with residents emptied so that only fetched
    // residents are ever shown. Keyed on roomNumber, so a new room starts from a fresh context.
    val roomContextState = remember(roomNumber) {
        mutableStateOf(TabletRoomMockGateway.loadRoom(roomNumber).copy(residents = emptyList()))
    }
    // Code of the caregiver identified by a badge. Non-null counts as presence even when the
    // fetched presence list is empty.
    val activePersonnelCodeState = remember { mutableStateOf<String?>(null) }
    // Residents for this room, fetched with the tablet and client identifiers; its loading, error
    // and list drive both the merge below and the retry logic.
    val residentsState = rememberTabletRoomResidents(
        tabletUuid = tabletUuid,
        clientNumber = clientNumber,
        roomNumber = roomNumber
    )
    // Presences for the tablet; the screen shows a loader or an error page while this state is
    // loading or failed.
    val presencesState = rememberTabletRoomPresences(
        tabletUuid = tabletUuid,
        clientNumber = clientNumber
    )
    // Holds the last good residents and collaborators, copied in by the effects below, so a reload
    // or a failure keeps the previous data on screen.
    val displayedRoomContext = roomContextState.value
    // While residents load or fail, the stored list is used; otherwise the fresh list is used
    // directly, so this composition already shows it before the effect copies it into the stored
    // context.
    val roomContext = if (residentsState.isLoading || residentsState.error != null) {
        displayedRoomContext
    } else {
        displayedRoomContext.copy(residents = residentsState.residents)
    }
    // Same rule for collaborators: a presence reload or error falls back to the stored list.
    val roomContextWithActions = if (presencesState.isLoading || presencesState.error != null) {
        roomContext
    } else {
        roomContext.copy(
            presentCollaborators = presencesState.collaborators
        )
    }
    // True when anybody is listed in the room or a badge has identified a caregiver; this selects
    // the actions branch over the idle screen.
    val hasPresentCollaborators =
        roomContextWithActions.presentCollaborators.isNotEmpty() ||
            activePersonnelCodeState.value != null
    // Blank or missing codes are dropped and duplicates removed: collaborators with codes "A", "",
    // "A" and null give ["A"].
    val presentPersonnelCodes = roomContextWithActions.presentCollaborators
        .mapNotNull { collaborator ->
            collaborator.personnelCode?.takeIf { it.isNotBlank() }
        }
        .distinct()
    // The badge-identified code is added when present and duplicates removed: present ["A"] with
    // active "B" gives ["A", "B"]; with active "A" it stays ["A"].
    val personnelCodesForActions = (presentPersonnelCodes + listOfNotNull(activePersonnelCodeState.value))
        .distinct()
    // Residents whose actions are requested; empty while no residents are loaded.
    val residentIdsForActions = roomContextWithActions.residents.map { resident -> resident.id }
    // Actions wait for the residents to load without error; until then the mock room's actions are
    // given as the preview.
    val actionsState = rememberTabletActionList(
        tabletUuid = tabletUuid,
        clientNumber = clientNumber,
        personnelCodes = personnelCodesForActions,
        residentIds = residentIdsForActions,
        canLoadActions = !residentsState.isLoading && residentsState.error == null,
        previewActions = roomContext.actions
    )
    // True only when an action with id "backup" exists and its count is above zero: a count of 2
    // gives true, 0 or null gives false, and no such action gives false.
    val hasBackupRequest = actionsState.actions
        .firstOrNull { action -> action.button.id == "backup" }
        ?.button
        ?.count
        ?.let { count -> count > 0 }
        ?: false
    // The stored preference is read once per tabletUuid. It is not read again when the screen
    // recomposes; the display-mode toggle updates it along with the stored value.
    val showActionsByDefaultState = remember(tabletUuid) {
        mutableStateOf(TabletDisplayPreferences.showActionsByDefault(context))
    }
    val showActionsByDefault by showActionsByDefaultState
    // Saveable, so the shown or hidden choice survives activity recreation; it starts from the
    // stored default and is reset when tabletUuid changes.
    val showActionsState = rememberSaveable(tabletUuid) { mutableStateOf(showActionsByDefault) }
    // The resident workflow that takes the whole screen; null shows the room views.
    val selectedResidentWorkflowState = remember { mutableStateOf<TabletResidentWorkflow?>(null) }
    val activePersonnelNameState = remember { mutableStateOf<String?>(null) }
    // Smartphone identifiers learned from badge payloads, keyed by personnel code. Entries are
    // only added, and a later scan of the same code replaces its value.
    val smartphoneUuidsByPersonnelCodeState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Set when a leaving caregiver closes their own workflow; the next successful presence load
    // reads it once and clears it.
    val shouldReturnToIdleWhenPresenceIsEmptyState = remember { mutableStateOf(false) }
    var notification = remember { mutableStateOf<TabletNotificationContent?>(null) }
    // Count of logo taps toward the maintenance request; reset to 0 on the fifth tap.
    val actionPinAttemptsState = remember { mutableIntStateOf(0) }
    val showPinDialogState = remember { mutableStateOf(false) }
    var pinCode by remember { mutableStateOf("") }
    // Last accepted presence scan handed to the actions view; the view clears it once handled.
    val pendingRoomNfcScanState = remember { mutableStateOf<TabletRoomNfcScan?>(null) }
    // Payload and time of the last accepted login, used by the duplicate guard. Refused or failed
    // logins leave them unchanged.
    val lastAcceptedNfcPayloadState = remember { mutableStateOf<String?>(null) }
    val lastAcceptedNfcAtMillisState = remember { mutableLongStateOf(0L) }
    // Incremented on each accepted login so every scan handed to the actions view carries a new
    // number, even when the same badge is read twice.
    val roomNfcSequenceState = remember { mutableLongStateOf(0L) }
    // Remembers that residents failed, so actions can be retried once residents come back.
    var roomInformationWasUnavailable by remember { mutableStateOf(false) }
    // Set while a presence login call is outstanding; scans arriving then are dropped, not queued.
    val isNfcLoginInProgressState = remember { mutableStateOf(false) }
    // Shared by action confirmations and presence prompts, so each request gets its own id.
    val confirmationRequestCounterState = remember { mutableLongStateOf(0L) }
    // Pending badge confirmation for an action; non-null shows the confirmation dialog and routes
    // the next scan to the authorization check.
    val actionConfirmationState = remember {
        mutableStateOf<TabletActionConfirmationState?>(null)
    }
    // Pending badge prompt for an action that needs a present caregiver; non-null routes the next
    // scan to a presence login shown in this prompt.
    val presenceBadgePromptState = remember {
        mutableStateOf<TabletActionConfirmationState?>(null)
    }
    // Action confirmed by a badge, waiting to be run by the actions view, which clears it once
    // consumed.
    val confirmedActionState = remember { mutableStateOf<TabletConfirmedAction?>(null) }
    // Set while a badge authorization is being checked; cleared only after the minimum verifying
    // time.
    val isActionConfirmationInProgressState = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once and disposes the LED controller only when the screen leaves
    // the composition.
    DisposableEffect(Unit) {
        ledFeedbackEffect(tabletLedFeedbackController)
    }

    // Keyed on whether each prompt is open, so a status change inside an open prompt does not
    // restart it; the LED prompt mode stays on while either one is open.
    LaunchedEffect(actionConfirmationState.value != null, presenceBadgePromptState.value != null) {
        tabletLedFeedbackController.setIdentityPromptActive(
            actionConfirmationState.value != null || presenceBadgePromptState.value != null
        )
    }

    // Turns the LED backup alert on or off whenever the backup count crosses zero.
    LaunchedEffect(hasBackupRequest) {
        tabletLedFeedbackController.setBackupAlertActive(hasBackupRequest)
    }

    // The reader is created again only when the activity changes, so its callback reads the room
    // through this holder to see the current one.
    val roomContextWithActionsState = rememberUpdatedState(roomContextWithActions)
    // Rebuilt when the activity changes; with no activity the reader is null and the lifecycle
    // hook does nothing.
    val nfcBadgeReader = remember(activity) {
        activity?.let {
            // Strings and state holders are captured when the reader is built. The holders stay
            // the same objects, so the handler reads and writes their current values, while the
            // room is read through roomContextWithActionsState at each scan.
            NfcBadgeReader(
                activity = it,
                onStatusChanged = ::onNfcLoginPayloadReceived,
                onHealthcallBadgeDetected = { qrCodePayload ->
                    onNfcBadgeDetected(
                        actionConfirmation = actionConfirmationState,
                        tabletUuid = tabletUuid,
                        clientNumber = clientNumber,
                        isInProgress = isActionConfirmationInProgressState,
                        scope = coroutineScope,
                        smartphoneUuids = smartphoneUuidsByPersonnelCodeState,
                        displayedRoomContext = roomContextWithActionsState.value,
                        activePersonnelCode = activePersonnelCodeState,
                        activePersonnelName = activePersonnelNameState,
                        confirmedAction = confirmedActionState,
                        presenceConfirmation = presenceBadgePromptState,
                        presenceInProgress = isNfcLoginInProgressState,
                        presenceCode = lastAcceptedNfcPayloadState,
                        presenceTimestamp = lastAcceptedNfcAtMillisState,
                        presences = presencesState,
                        notification = notification,
                        nfcScanCount = roomNfcSequenceState,
                        ledFeedbackController = tabletLedFeedbackController,
                        residentWorkflow = selectedResidentWorkflowState,
                        returnToIdleWhenPresenceIsEmpty = shouldReturnToIdleWhenPresenceIsEmptyState,
                        nfcScan = pendingRoomNfcScanState,
                        showActions = showActionsState,
                        badgeUid = qrCodePayload
                    )
                }
            )
        }
    }

    // Registration follows the lifecycle owner, and it is disposed when the reader or the owner
    // changes.
    observeNfcLifecycle(nfcBadgeReader)

    // Copies a fresh resident list into the stored context, so it remains shown during a later
    // reload or failure.
    LaunchedEffect(residentsState.isLoading, residentsState.error, residentsState.residents) {
        if (!residentsState.isLoading && residentsState.error == null) {
            roomContextState.value = roomContextState.value.copy(
                residents = residentsState.residents
            )
        }
    }

    // Copies a fresh collaborator list into the stored context, then handles a pending return to
    // idle.
    LaunchedEffect(presencesState.isLoading, presencesState.error, presencesState.collaborators) {
        if (!presencesState.isLoading && presencesState.error == null) {
            roomContextState.value = roomContextState.value.copy(
                presentCollaborators = presencesState.collaborators
            )

            // After a caregiver leaving closed their own workflow, the next good presence load
            // hides the actions only when nobody remains and the stored default hides them; the
            // flag is cleared either way so it acts once.
            if (shouldReturnToIdleWhenPresenceIsEmptyState.value) {
                if (presencesState.collaborators.isEmpty() && !showActionsByDefault) {
                    showActionsState.value = false
                }
                shouldReturnToIdleWhenPresenceIsEmptyState.value = false
            }
        }
    }

    // A residents failure sets the flag; when a later load ends without error the flag is cleared
    // and actions are retried if they failed and are not already loading.
    LaunchedEffect(residentsState.error, residentsState.isLoading) {
        if (residentsState.error != null) {
            roomInformationWasUnavailable = true
        } else if (!residentsState.isLoading && roomInformationWasUnavailable) {
            roomInformationWasUnavailable = false
            if (actionsState.error != null && !actionsState.isLoading) {
                actionsState.retry()
            }
        }
    }

    // The code list is compared by equality, so a new list with the same codes does not restart
    // this effect.
    LaunchedEffect(
        activePersonnelCodeState.value,
        presentPersonnelCodes,
        actionsState.isLoading,
        actionsState.error
    ) {
        val loggedPersonnelCode = activePersonnelCodeState.value
        // Drops a badge identification that has nothing to stand on: only one caregiver known by
        // badge, nobody listed as present, and the action load finished with an error.
        if (
            loggedPersonnelCode != null &&
            presentPersonnelCodes.isEmpty() &&
            !actionsState.isLoading &&
            actionsState.error != null
        ) {
            // Clearing the code also removes it from the codes used for actions; the pending scan
            // is dropped and the actions are hidden before the notification asks for a new scan.
            activePersonnelCodeState.value = null
            pendingRoomNfcScanState.value = null
            showActionsState.value = false
            notification.value = TabletNotificationContent(
                title = "Identification indisponible",
                message = "Impossible de charger les actions du soignant. Réessayez en présentant le téléphone.",
                null
            )
        }
    }

    // Keyed on the notification itself: clearing it cancels the wait, replacing it restarts the
    // full delay.
    LaunchedEffect(notification.value) {
        if (notification.value != null) {
            delay(TABLET_NOTIFICATION_DURATION_MILLIS)
            notification.value = null
        }
    }

    // Descendants read the backup alert from this composition local instead of a parameter.
    CompositionLocalProvider(LocalTabletBackupAlertActive provides hasBackupRequest) {
        TabletRoomScreenContent(
            modifier = modifier,
            tabletUuid = tabletUuid,
            clientNumber = clientNumber,
            roomContext = roomContextWithActions,
            actionsState = actionsState,
            presencesState = presencesState,
            context = context,
            roomNumber = roomNumber,
            roomContextState = roomContextState,
            residentsState = residentsState,
            hasPresentCollaborators = hasPresentCollaborators,
            showActionsByDefaultState = showActionsByDefaultState,
            showActionsState = showActionsState,
            selectedResidentWorkflowState = selectedResidentWorkflowState,
            activePersonnelNameState = activePersonnelNameState,
            notification = notification,
            actionPinAttempts = actionPinAttemptsState,
            showPinDialog = showPinDialogState,
            activePersonnelCodeState = activePersonnelCodeState,
            smartphoneUuidsState = smartphoneUuidsByPersonnelCodeState,
            confirmedActionState = confirmedActionState,
            confirmationRequestCounter = confirmationRequestCounterState,
            actionConfirmationState = actionConfirmationState,
            presenceBadgePromptState = presenceBadgePromptState,
            pendingRoomNfcScan = pendingRoomNfcScanState
        )
    }

    // Shown while showPinDialogState is true, which the maintenance access callback sets after
    // five logo taps; validating opens the maintenance activity and cancelling only hides the
    // dialog.
    if (showPinDialogState.value) {
        PinCodeDialog(
            pinInput = pinCode,
            onPinChange = { pinCode = it },
            // The code typed is not kept for the next opening of the dialog.
            onValidate = { pinCode = ""; onMaintenanceMenuClicked(showPinDialogState, context) },
            onCancel = { pinCode = ""; onMaintenanceMenuDismissed(showPinDialogState) },
            correctPin = "002024"
        )
    }
}

/**
 * Picks the view for the current state and draws the confirmation and presence prompts above it.
 * Every state holder is passed in so the views' callbacks can write back to them.
 */
@Composable
private fun TabletRoomScreenContent(
    modifier: Modifier,
    tabletUuid: String,
    clientNumber: String,
    roomContext: TabletRoomContext,
    actionsState: TabletActionListState,
    presencesState: TabletRoomPresencesState,
    context: Context,
    roomNumber: String,
    roomContextState: MutableState<TabletRoomContext>,
    residentsState: TabletRoomResidentsState,
    hasPresentCollaborators: Boolean,
    showActionsByDefaultState: MutableState<Boolean>,
    showActionsState: MutableState<Boolean>,
    selectedResidentWorkflowState: MutableState<TabletResidentWorkflow?>,
    activePersonnelNameState: MutableState<String?>,
    notification: MutableState<TabletNotificationContent?>,
    actionPinAttempts: MutableIntState,
    showPinDialog: MutableState<Boolean>,
    activePersonnelCodeState: MutableState<String?>,
    smartphoneUuidsState: MutableState<Map<String, String>>,
    confirmedActionState: MutableState<TabletConfirmedAction?>,
    confirmationRequestCounter: MutableLongState,
    actionConfirmationState: MutableState<TabletActionConfirmationState?>,
    presenceBadgePromptState: MutableState<TabletActionConfirmationState?>,
    pendingRoomNfcScan: MutableState<TabletRoomNfcScan?>
) {
    val selectedResidentWorkflow = selectedResidentWorkflowState.value
    val showActionsByDefault = showActionsByDefaultState.value
    // Branches are checked in order. A selected resident workflow takes the whole screen; it is
    // opened by a present caregiver, so it comes before the actions.
    when {
        // A presence reload takes the whole screen, even over an open workflow or the actions,
        // because this branch is checked first.
        presencesState.isLoading -> {
            TabletRoomLoadingScreen(
                modifier = modifier,
                message = "Chargement de la présence..."
            )
        }

        // A blank error text is replaced by a default message; retry refreshes presences.
        presencesState.error != null -> {
            TabletRoomPresenceErrorScreen(
                modifier = modifier,
                message = presencesState.error.ifBlank {
                    "Impossible de charger la présence de la chambre."
                },
                onRetry = presencesState.refresh
            )
        }

        selectedResidentWorkflow != null -> {
            // The name comes from the live collaborator list, with the active name used when that
            // collaborator is no longer listed.
            val workflowContext = selectedResidentWorkflow.context
            val username = roomContext.presentCollaborators.firstOrNull {
                it.personnelCode == workflowContext.personnelCode
            }?.username ?: activePersonnelNameState.value
            // The branches differ only in the screen and in their callbacks for closing, for a
            // validated result and for a caregiver no longer present. The when is exhaustive, so a
            // new workflow type needs its own branch here.
            when (selectedResidentWorkflow) {
                is TabletResidentWorkflow.PlannedCare -> TabletPlannedCareScreen(
                    tabletUuid,
                    clientNumber,
                    workflowContext.smartphoneUuid,
                    workflowContext.personnelCode,
                    username,
                    workflowContext.resident,
                    roomContext.presentCollaborators,
                    { dismissRoadmapState(selectedResidentWorkflowState) },
                    { selectedCount ->
                        onTasksValidated(actionsState, presencesState, selectedResidentWorkflowState, notification, selectedCount)
                    },
                    { onRoadmapPresenceLost(presencesState, selectedResidentWorkflowState, notification) },
                    TabletRoomLogoClick(context, actionPinAttempts, showPinDialog, ::onHealthcallLogoClick),
                    modifier = modifier
                )

                is TabletResidentWorkflow.PlannedTech -> TabletPlannedTechScreen(
                    tabletUuid,
                    clientNumber,
                    workflowContext.smartphoneUuid,
                    workflowContext.personnelCode,
                    username,
                    workflowContext.resident,
                    roomContext.presentCollaborators,
                    { dismissWorkflowState(selectedResidentWorkflowState) },
                    { selectedCount ->
                        onMaintenanceValidated(actionsState, presencesState, selectedResidentWorkflowState, notification, selectedCount)
                    },
                    { onMaintenancePresenceLost(presencesState, selectedResidentWorkflowState, notification) },
                    TabletRoomLogoClick(context, actionPinAttempts, showPinDialog, ::onHealthcallLogoClick),
                    modifier = modifier
                )

                is TabletResidentWorkflow.Actage -> TabletActageScreen(
                    tabletUuid,
                    clientNumber,
                    workflowContext.smartphoneUuid,
                    workflowContext.personnelCode,
                    username,
                    workflowContext.resident,
                    roomContext.presentCollaborators,
                    { dismissWorkflow(selectedResidentWorkflowState) },
                    {
                        // The workflow is passed so the notification can name its resident.
                        onActageSaved(selectedResidentWorkflow, actionsState, presencesState, selectedResidentWorkflowState, notification)
                    },
                    { onActagePresenceLost(presencesState, selectedResidentWorkflowState, notification) },
                    TabletRoomLogoClick(context, actionPinAttempts, showPinDialog, ::onHealthcallLogoClick),
                    modifier = modifier
                )
            }
        }

        // Somebody is present or badge-identified; the saved toggle picks full actions or the
        // overview.
        hasPresentCollaborators -> {
            if (showActionsState.value) {
                TabletRoomActionsScreen(
                    roomContext = roomContext,
                    modifier = modifier,
                    actionsState = actionsState,
                    notification = notification,
                    onHideActions = {
                        activePersonnelNameState.value = null

                        if (roomContext.presentCollaborators.isEmpty() && !showActionsByDefault) {
                            // Reached only when nobody is listed and the stored default hides
                            // actions; in every other case the actions stay shown, while the
                            // active name is cleared either way.
                            showActionsState.value = false
                        } else {
                            showActionsState.value = true
                        }
                    },
                    tabletUuid = tabletUuid,
                    clientNumber = clientNumber,
                    roomContextState = roomContextState,
                    residentsState = residentsState,
                    activePersonnelCodeState = activePersonnelCodeState,
                    activePersonnelNameState = activePersonnelNameState,
                    smartphoneUuidsState = smartphoneUuidsState,
                    confirmedActionState = confirmedActionState,
                    confirmationRequestCounter = confirmationRequestCounter,
                    actionConfirmationState = actionConfirmationState,
                    presenceBadgePromptState = presenceBadgePromptState,
                    pendingRoomNfcScan = pendingRoomNfcScan,
                    selectedResidentWorkflowState = selectedResidentWorkflowState,
                    onHealthcallLogoClick = TabletRoomLogoClick(context, actionPinAttempts, showPinDialog, ::onHealthcallLogoClick)
                )
            } else {
                // Touching any action in the overview only reveals the actions; the logo keeps its
                // maintenance tap counting.
                TabletRoomHiddenActionsScreen(
                    roomContext = roomContext,
                    actionsState = actionsState,
                    notification = notification,
                    modifier = modifier,
                    onShowActions = { showActionsState.value = true },
                    onHealthcallLogoClick = TabletRoomLogoClick(context, actionPinAttempts, showPinDialog, ::onHealthcallLogoClick)
                )
            }
        }

        else -> {
            // Retrying residents clears the stored list first, so the old residents are not shown
            // during the reload. Toggling the mode saves the inverse of the remembered default,
            // remembers it as the new default and applies it to the current screen right away.
            TabletRoomIdleScreen(
                modifier = modifier,
                modeSwitchLabel = tabletDisplayModeSwitchLabel(
                    preferredShowActionsByDefault = showActionsByDefault
                ),
                roomContext = roomContext,
                actionsState = actionsState,
                isLoadingResidents = residentsState.isLoading,
                residentsError = residentsState.error,
                onRetryResidents = {
                    roomContextState.value = roomContextState.value.copy(residents = emptyList())
                    residentsState.retry()
                },
                notification = notification,
                onToggleVisibilityMode = {
                    TabletDisplayPreferences.setShowActionsByDefault(
                        context = context,
                        enabled = !showActionsByDefault
                    )
                    showActionsState.value = !showActionsByDefault
                    showActionsByDefaultState.value = !showActionsByDefault
                },
                onHealthcallLogoClick = TabletRoomLogoClick(context, actionPinAttempts, showPinDialog, ::onHealthcallLogoClick)
            )
        }
    }

    // Cancelling drops the request. A badge scanned while it is shown confirms it through
    // onNfcBadgeDetected.
    actionConfirmationState.value?.let { confirmation ->
        TabletActionConfirmationDialog(
            state = confirmation,
            onCancel = { onConfirmationDismissed(actionConfirmationState) }
        )
    }

    // The presence prompt is answered by a badge scan, which onNfcBadgeDetected routes to
    // onPresenceBadgeDetected; the actions view then closes it and runs the waiting action.
    presenceBadgePromptState.value?.let { prompt ->
        TabletActionConfirmationDialog(
            state = prompt,
            onCancel = { onPresenceRequirementCancelled(presenceBadgePromptState) }
        )
    }
}

@Composable
private fun TabletRoomLoadingScreen(
    modifier: Modifier,
    message: String
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Shared loader for presences and residents, centred on a white page.
        CircularProgressIndicator(color = TabletRoomBlue)
        Spacer(Modifier.height(24.dp))
        Text(text = message, color = TabletRoomBlue, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Full-page presence error with the message and a retry button whose label comes from the action
 * grid content.
 */
@Composable
private fun TabletRoomPresenceErrorScreen(
    modifier: Modifier,
    message: String,
    onRetry: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 64.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = message,
            color = TabletRoomBlue,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(24.dp))
        Button(onClick = onRetry, content = TabletActionGridContent.retryButtonText)
    }
}

/**
 * The room actions of TabletRoomActionsView, fed with the screen's state holders; the view's
 * callbacks write to them through the helpers below.
 */
@Composable
private fun TabletRoomActionsScreen(
    roomContext: TabletRoomContext,
    modifier: Modifier,
    actionsState: TabletActionListState,
    notification: MutableState<TabletNotificationContent?>,
    onHideActions: () -> Unit,
    tabletUuid: String,
    clientNumber: String,
    roomContextState: MutableState<TabletRoomContext>,
    residentsState: TabletRoomResidentsState,
    activePersonnelCodeState: MutableState<String?>,
    activePersonnelNameState: MutableState<String?>,
    smartphoneUuidsState: MutableState<Map<String, String>>,
    confirmedActionState: MutableState<TabletConfirmedAction?>,
    confirmationRequestCounter: MutableLongState,
    actionConfirmationState: MutableState<TabletActionConfirmationState?>,
    presenceBadgePromptState: MutableState<TabletActionConfirmationState?>,
    pendingRoomNfcScan: MutableState<TabletRoomNfcScan?>,
    selectedResidentWorkflowState: MutableState<TabletResidentWorkflow?>,
    onHealthcallLogoClick: () -> Unit
) {
    // The box stacks the notification slot above the actions view.
    Box(modifier = modifier.fillMaxSize()) {
        // The actions view never changes state itself; each callback below writes to one of the
        // screen's holders through the small helpers at the end of the file.
        TabletRoomActionsView(
            roomNumber = roomContext.roomNumber,
            tabletUuid = tabletUuid,
            clientNumber = clientNumber,
            roomContext = roomContext,
            onRoomContextChanged = { onRoomContextSelected(roomContextState, it) },
            onResidentStatusChanged = residentsState.updateResidentStatus,
            actionsState = actionsState,
            activePersonnelCode = activePersonnelCodeState.value,
            smartphoneUuidsByPersonnelCode = smartphoneUuidsState.value,
            // Without an identified caregiver, an action is first confirmed by a badge.
            requireActionConfirmation = activePersonnelCodeState.value == null,
            confirmedAction = confirmedActionState.value,
            onConfirmedActionConsumed = { onConfirmedActionCleared(confirmedActionState) },
            onActionConfirmationRequested = { action, resident ->
                onConfirmationRequested(confirmationRequestCounter, actionConfirmationState, action, resident)
            },
            presenceBadgePromptOpen = presenceBadgePromptState.value != null,
            onPresenceBadgePromptRequested = { action, resident ->
                onPresenceRequiredRequested(confirmationRequestCounter, presenceBadgePromptState, action, resident)
            },
            onPresenceBadgePromptConsumed = { onPresenceRequirementDismissed(presenceBadgePromptState) },
            onPresenceBadgePromptFailed = { message -> onPresenceRequirementRejected(presenceBadgePromptState, message) },
            pendingNfcScan = pendingRoomNfcScan.value,
            onNfcBadgeScanConsumed = { onSearchNfcScanCleared(pendingRoomNfcScan) },
            onRoomEmptied = onHideActions,
            onNotification = { content -> onNotificationShown(notification, content) },
            // Nobody is left to act, so a code kept from an earlier identification goes too.
            onLastCaregiverLeft = {
                activePersonnelCodeState.value = null
                activePersonnelNameState.value = null
            },
            onOpenPlannedCare = { resident, personnelCode, smartphoneUuid ->
                onPlannedCareRequested(selectedResidentWorkflowState, resident, personnelCode, smartphoneUuid)
            },
            onOpenPlannedTech = { resident, personnelCode, smartphoneUuid ->
                onPlannedTechRequested(selectedResidentWorkflowState, resident, personnelCode, smartphoneUuid)
            },
            onOpenActage = { resident, personnelCode, smartphoneUuid ->
                onActageRequested(selectedResidentWorkflowState, resident, personnelCode, smartphoneUuid)
            },
            onHealthcallLogoClick = onHealthcallLogoClick
        )
        // Placed last in the box so the notification is drawn above the view.
        TabletRoomNotificationSlot(notification)
    }
}

/**
 * Caregivers are present but the actions are hidden: the room overview, where touching an action
 * shows the actions.
 */
@Composable
private fun TabletRoomHiddenActionsScreen(
    roomContext: TabletRoomContext,
    actionsState: TabletActionListState,
    notification: MutableState<TabletNotificationContent?>,
    modifier: Modifier,
    onShowActions: () -> Unit,
    onHealthcallLogoClick: () -> Unit
) {
    // Same stacking as the actions screen: overview first, notification on top.
    Box(modifier = modifier.fillMaxSize()) {
        TabletRoomIdleView(
            roomNumber = roomContext.roomNumber,
            roomContext = roomContext,
            actionsState = actionsState,
            collaborators = roomContext.presentCollaborators,
            onActionClick = onShowActions,
            onPersonnelClick = onHealthcallLogoClick
        )
        TabletRoomNotificationSlot(notification)
    }
}

/**
 * The room with nobody present. Until residents are first known it shows a loader; afterwards it
 * shows the overview with a residents retry and the display-mode toggle.
 */
@Composable
private fun TabletRoomIdleScreen(
    modifier: Modifier,
    modeSwitchLabel: String,
    roomContext: TabletRoomContext,
    actionsState: TabletActionListState,
    isLoadingResidents: Boolean,
    residentsError: String?,
    onRetryResidents: () -> Unit,
    notification: MutableState<TabletNotificationContent?>,
    onToggleVisibilityMode: () -> Unit,
    onHealthcallLogoClick: () -> Unit
) {
    // The loader shows only until residents are known; a reload keeps the stored list on screen.
    if (isLoadingResidents && roomContext.residents.isEmpty()) {
        // Returns early, so nothing below, including the notification slot, is drawn while the
        // first residents load.
        TabletRoomLoadingScreen(modifier = modifier, message = "Chargement des résidents...")
        return
    }
    Box(modifier = modifier.fillMaxSize()) {
        TabletRoomIdleView(
            roomNumber = roomContext.roomNumber,
            roomContext = roomContext,
            actionsState = actionsState,
            roomInfoError = residentsError,
            collaborators = roomContext.presentCollaborators,
            showCollaboratorEmptyState = true,
            onPersonnelClick = onHealthcallLogoClick
        )
        // Above the bottom bar: a retry while residents are unavailable, and the display mode.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 32.dp, bottom = 96.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The retry appears only while residents have an error; the mode toggle is always
            // shown.
            if (residentsError != null) {
                OutlinedButton(onClick = onRetryResidents, content = TabletActionGridContent.retryButtonText)
            }
            OutlinedButton(onClick = onToggleVisibilityMode) { Text(modeSwitchLabel) }
        }
        // Last in the box so a notification covers the buttons and the overview.
        TabletRoomNotificationSlot(notification)
    }
}

/**
 * Top right, under the header, over the screen content.
 */
@Composable
private fun BoxScope.TabletRoomNotificationSlot(notification: MutableState<TabletNotificationContent?>) {
    // An extension on BoxScope so it can align itself to the top end of the parent box; dismissing
    // clears the shared notification, which also cancels its timer.
    notification.value?.let { content ->
        TabletNotification(
            content = content,
            onDismiss = { onNotificationCleared(notification) },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 96.dp, end = 20.dp)
        )
    }
}

/**
 * Names the mode that a tap switches to: the opposite of the stored default.
 */
private fun tabletDisplayModeSwitchLabel(preferredShowActionsByDefault: Boolean): String =
    if (preferredShowActionsByDefault) "Masquer les actions par défaut" else "Afficher les actions par défaut"

/**
 * Status lines of the NFC reader (reader active, NFC off, read failed...) go to the log.
 */
private fun onNfcLoginPayloadReceived(status: String) {
    // Status lines are logged at info level under this screen's tag and not shown to the user.
    Log.i("TabletRoomScreen", status)
}

/**
 * Colour of the loader and of the presence error text.
 */
private val TabletRoomBlue = Color(0xFF074987)

/**
 * A person shown in the room overlays: the present collaborator.
 */
private typealias TabletRoomCollaborator = Collaborator

/**
 * Dark full-screen layer for the access and confirmation steps. When dismissible, a tap outside
 * the content and the back key call onRequestDismiss.
 */
@Composable
private fun TerminalOverlay(
    active: Boolean,
    dismissible: Boolean = false,
    onRequestDismiss: (() -> Unit?)? = null,
    content: @Composable BoxScope.() -> Unit
) {
    // Draws nothing when inactive, so its back handler is also not registered.
    if (!active) return
    // Enabled only when dismissible, so otherwise the back key goes to other handlers.
    BackHandler(enabled = dismissible) { onRequestDismiss?.invoke() }
    // The clickable has no indication and its own interaction source, so taps on the dark layer
    // show no ripple; a tap dismisses only when the overlay is dismissible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF20F172A))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { if (dismissible) onRequestDismiss?.invoke() },
        contentAlignment = Alignment.Center,
        content = content
    )
}

/**
 * Round avatar, cropped to fill the circle; the dark background shows behind the image and
 * wherever no image is drawn, such as a null URL.
 */
@Composable
private fun TabletCircularProfileImage(
    imageUrl: String?,
    contentDescription: String?,
    size: Dp
) {
    AsyncImage(
        model = imageUrl,
        contentDescription = contentDescription,
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFF1E293B)),
        contentScale = ContentScale.Crop
    )
}

/**
 * Pill-shaped full-height button under the status line; the large corner radius rounds both ends
 * completely.
 */
@Composable
private fun GuideTotemCloseButton(
    onClose: () -> Unit?,
    background: Color,
    contentColor: Color,
    text: String
) {
    // onClose returns a value, so it is wrapped in a lambda returning Unit for the button.
    Button(
        onClick = { onClose() },
        modifier = Modifier
            .padding(top = 34.dp)
            .height(64.dp),
        shape = RoundedCornerShape(999.dp),
        colors = ButtonDefaults.buttonColors(containerColor = background, contentColor = contentColor)
    ) {
        Text(text = text, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}

@Composable
private fun CancelButton(onCancel: () -> Unit?) {
    // White label on an outlined button, for use on the dark overlay.
    OutlinedButton(onClick = { onCancel() }) { Text("Annuler", color = Color.White) }
}

/**
 * Flashes the LED for entry or exit, using the fixed feedback duration.
 */
private fun flashPresenceColor(ledController: TabletLedFeedbackController, isPresent: Boolean) {
    ledController.showPresenceFeedback(isPresent, LED_FEEDBACK_DURATION_MILLIS)
}

/**
 * Records a badge as an entry or an exit through the login call. On success it updates the active
 * caregiver, closes the scanner's own workflow on exit, hands the scan to the actions view and
 * refreshes presences; refusal and failure only report, and in a prompt show the failure there.
 */
private fun onPresenceBadgeDetected(
    tabletUuid: String,
    clientNumber: String,
    isPresenceLoginInProgress: MutableState<Boolean>,
    lastBadgePayload: MutableState<String?>,
    lastBadgeScanAtMillis: MutableLongState,
    actionConfirmation: MutableState<TabletActionConfirmationState?>,
    roomContext: TabletRoomContext,
    presencesState: TabletRoomPresencesState,
    notification: MutableState<TabletNotificationContent?>,
    nfcScanCount: MutableLongState,
    smartphoneUuids: MutableState<Map<String, String>>,
    ledController: TabletLedFeedbackController,
    residentWorkflow: MutableState<TabletResidentWorkflow?>,
    activePersonnelCode: MutableState<String?>,
    activeUsername: MutableState<String?>,
    returnToIdleWhenPresenceIsEmpty: MutableState<Boolean>,
    nfcScan: MutableState<TabletRoomNfcScan?>,
    showActions: MutableState<Boolean>,
    payload: String,
    fromActionConfirmation: Boolean = false,
) {
    // Read before the guards so the accepted scan stores the same instant that was checked.
    val scannedAtMillis = System.currentTimeMillis()
    // Only one login at a time; a badge read during a call is dropped.
    if (isPresenceLoginInProgress.value) return
    // Ignore the same badge read again within 3 seconds
    if (payload == lastBadgePayload.value && scannedAtMillis - lastBadgeScanAtMillis.longValue < NFC_DUPLICATE_GUARD_MILLIS) return
    // A payload without a badge identity is dropped with no notification and no login call.
    val identity = HealthcallNfcBadgePayload.identity(payload) ?: return
    val personnelCode = identity.personnelCode
    // Here actionConfirmation is the presence prompt holder passed by onNfcBadgeDetected, so the
    // prompt shows the verifying status during the login.
    if (fromActionConfirmation) {
        actionConfirmation.value = actionConfirmation.value?.copy(
            status = TabletActionConfirmationStatus.VERIFYING,
            failureMessage = null
        )
    }
    // Set before the call; both callbacks clear it first, whatever the outcome.
    isPresenceLoginInProgress.value = true
    GroovitTabletApiClient.login(
        tabletUuid,
        clientNumber,
        personnelCode,
        { response ->
            isPresenceLoginInProgress.value = false
            // A body that does not decode goes to the failure branch with the exception's message.
            runCatching {
                GroovitApiClient.json.decodeFromString(TabletLoginResponse.serializer(), response)
            }.onSuccess { login ->
                if (!login.success) {
                    if (fromActionConfirmation) {
                        actionConfirmation.value = actionConfirmation.value?.copy(
                            status = TabletActionConfirmationStatus.FAILURE,
                            failureMessage = "Ce badge ne permet pas l’identification. Réessayez le scan."
                        )
                    }
                    notification.value = TabletNotificationContent(
                        "Identification refusée",
                        "Le soignant n'a pas pu être identifié.",
                        null
                    )
                } else {
                    // Only accepted logins arm the duplicate guard and advance the scan counter.
                    lastBadgePayload.value = payload
                    lastBadgeScanAtMillis.longValue = scannedAtMillis
                    nfcScanCount.longValue = nfcScanCount.longValue + 1L
                    // Badges without a smartphone identifier leave the map unchanged.
                    identity.smartphoneUuid?.let { smartphoneUuid ->
                        smartphoneUuids.value = smartphoneUuids.value + (personnelCode to smartphoneUuid)
                    }
                    flashPresenceColor(ledController, login.isPresent)
                    val workflow = residentWorkflow.value
                    // The person leaving is the one who opened the current workflow
                    val closesOwnWorkflow = !login.isPresent && workflow?.context?.personnelCode == personnelCode
                    // Entry makes the scanner active; exit clears the active code only if it was
                    // theirs. With "A" active, "B" leaving keeps "A", "A" leaving gives null, and
                    // "C" entering gives "C".
                    activePersonnelCode.value = when {
                        login.isPresent -> personnelCode
                        activePersonnelCode.value == personnelCode -> null
                        else -> activePersonnelCode.value
                    }
                    // The name comes from the room read at scan time, so a caregiver not yet
                    // listed gets a null name until identified again.
                    if (login.isPresent) {
                        activeUsername.value = roomContext.presentCollaborators
                            .firstOrNull { it.personnelCode == personnelCode }?.username
                    } else if (activePersonnelCode.value == null) {
                        activeUsername.value = null
                    }
                    // An exit with a workflow open always shows a departure notification, looked
                    // up by code for the photo and name.
                    if (!login.isPresent && workflow != null) {
                        val collaborator = roomContext.presentCollaborators
                            .firstOrNull { it.personnelCode == personnelCode }
                        // The workflow closes only when the leaver opened it; another person's
                        // exit leaves it open.
                        if (closesOwnWorkflow) {
                            residentWorkflow.value = null
                            returnToIdleWhenPresenceIsEmpty.value = true
                            val workflowLabel = when (workflow) {
                                is TabletResidentWorkflow.PlannedCare -> "La feuille de route"
                                is TabletResidentWorkflow.PlannedTech -> "La maintenance"
                                is TabletResidentWorkflow.Actage -> "L’actage"
                            }
                            notification.value = TabletNotificationContent(
                                "Départ enregistré",
                                "Vous avez quitté la chambre. $workflowLabel a été fermé.",
                                collaborator?.urlPhoto
                            )
                        } else {
                            // Falls back to a generic text when the leaver is not in the list.
                            val message = collaborator?.username?.let { "$it a quitté la chambre." }
                                ?: "Un collaborateur a quitté la chambre."
                            notification.value = TabletNotificationContent(
                                "Départ enregistré",
                                message,
                                collaborator?.urlPhoto
                            )
                        }
                    }
                    // No scan is handed over while a workflow is open, including the one just
                    // closed; otherwise the actions view gets the scan number, the code and
                    // whether it was an entry.
                    nfcScan.value = if (workflow != null) {
                        null
                    } else {
                        TabletRoomNfcScan(nfcScanCount.longValue, personnelCode, login.isPresent)
                    }
                    // Presences reload after every accepted scan, and the actions are shown even
                    // on an exit; the presence effect may hide them again when the room empties.
                    presencesState.refresh()
                    showActions.value = true
                }
            }.onFailure { e ->
                if (fromActionConfirmation) {
                    actionConfirmation.value = actionConfirmation.value?.copy(
                        status = TabletActionConfirmationStatus.FAILURE,
                        failureMessage = "L’identification est indisponible. Réessayez le scan."
                    )
                }
                // Also reached when the success callback body fails to decode, with the
                // exception's message in the text.
                notification.value = TabletNotificationContent(
                    "Identification indisponible",
                    "Réponse de connexion invalide : ${e.message}",
                    null
                )
            }
        },
        { error ->
            isPresenceLoginInProgress.value = false
            // A transport error fails the prompt in the same way as a bad response, with the error
            // in the notification.
            if (fromActionConfirmation) {
                actionConfirmation.value = actionConfirmation.value?.copy(
                    status = TabletActionConfirmationStatus.FAILURE,
                    failureMessage = "L’identification est indisponible. Réessayez le scan."
                )
            }
            notification.value = TabletNotificationContent(
                "Identification indisponible",
                "Impossible d'enregistrer la présence du soignant : $error",
                null
            )
        }
    )
}

/**
 * Checks a scanned badge against a pending action confirmation: decode the identity, ask authorize
 * for the code, then check the button list in confirmActionWithBadgeAuthorization. Every outcome
 * ends in finishWithSuccess or finishWithFailure, which respect the minimum verifying time.
 */
private fun confirmActionWithBadge(
    tabletUuid: String,
    clientNumber: String,
    isActionConfirmationInProgress: MutableState<Boolean>,
    actionConfirmation: MutableState<TabletActionConfirmationState?>,
    scope: CoroutineScope,
    smartphoneUuids: MutableState<Map<String, String>>,
    roomContext: TabletRoomContext,
    activePersonnelCode: MutableState<String?>,
    activeUsername: MutableState<String?>,
    confirmedAction: MutableState<TabletConfirmedAction?>,
    payload: String,
    confirmation: TabletActionConfirmationState,
) {
    // Only a waiting or failed confirmation accepts a scan, so after a failure the same dialog can
    // be retried by scanning again; a scan during verifying or success is ignored.
    if (isActionConfirmationInProgress.value ||
        confirmation.status == TabletActionConfirmationStatus.VERIFYING ||
        confirmation.status == TabletActionConfirmationStatus.SUCCESS
    ) return
    // Start of the verifying time that both finish helpers measure against.
    val verificationStartedAtMillis = System.currentTimeMillis()
    isActionConfirmationInProgress.value = true
    // Verifying is shown before the badge is decoded, so even an unknown badge shows it for the
    // minimum time.
    actionConfirmation.value = confirmation.copy(status = TabletActionConfirmationStatus.VERIFYING)

    val identity = HealthcallNfcBadgePayload.identity(payload)
    if (identity == null) {
        // No network call is made for a payload without identity.
        finishWithFailure(scope, verificationStartedAtMillis, confirmation, isActionConfirmationInProgress, actionConfirmation, "Ce badge n’est pas reconnu.")
        return
    }
    val personnelCode = identity.personnelCode
    // The authorization answer and the button list decide in confirmActionWithBadgeAuthorization.
    GroovitTabletApiClient.authorize(
        tabletUuid,
        clientNumber,
        personnelCode,
        { response ->
            confirmActionWithBadgeAuthorization(
                identity, tabletUuid, clientNumber, personnelCode, confirmation, scope, verificationStartedAtMillis,
                isActionConfirmationInProgress, actionConfirmation, smartphoneUuids, roomContext,
                activePersonnelCode, activeUsername, confirmedAction, response
            )
        },
        { error ->
            confirmActionWithBadgeOnError(scope, verificationStartedAtMillis, confirmation, isActionConfirmationInProgress, actionConfirmation, error)
        }
    )
}

// Keeps the "verifying" state visible for at least 450 ms before showing the failure
private fun finishWithFailure(
    scope: CoroutineScope,
    verificationStartedAtMillis: Long,
    confirmation: TabletActionConfirmationState,
    isInProgress: MutableState<Boolean>,
    actionConfirmation: MutableState<TabletActionConfirmationState?>,
    message: String,
) {
    // Launched on the screen's scope, so a pending failure is dropped if the screen leaves the
    // composition.
    scope.launch {
        // Remaining wait: started at 1 000 ms and now 1 300 ms gives 150 ms; at 1 600 ms the
        // negative result is raised to 0.
        delay((MINIMUM_ACTION_CONFIRMATION_LOADING_MILLIS - (System.currentTimeMillis() - verificationStartedAtMillis)).coerceAtLeast(0L))
        // The flag is cleared only after the wait, so scans during the wait are still ignored.
        isInProgress.value = false
        // Built from the request captured when verification started, with the given message.
        actionConfirmation.value = confirmation.copy(
            status = TabletActionConfirmationStatus.FAILURE,
            failureMessage = message
        )
    }
}

/**
 * Dark overlay showing a person's photo, name and a subtitle above a progress bar, with an
 * optional cancel button. It cannot be dismissed by tapping outside or by the back key.
 */
@Composable
private fun CheckingPersonnelAccessModal(
    active: Boolean,
    person: TabletRoomCollaborator?,
    dismiss: () -> Unit,
    onBack: (() -> Unit?)?,
    subtitle: String = "Votre présence est validée.",
    onCancel: (() -> Unit?)? = null
) {
    // The transition runs for as long as the modal is composed, whether or not the overlay is
    // active.
    val progress = rememberInfiniteTransition("carre-loading-progress")

    // Swings between 0.18 and 0.92 over 1.8 s, then back, without end.
    val progressValue by progress.animateFloat(
        initialValue = 0.18f,
        targetValue = 0.92f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800),
            repeatMode = RepeatMode.Reverse
        ),
        label = "loader-progress"
    )

    TerminalOverlay(
        active = active) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 64.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TabletCircularProfileImage(
                imageUrl = person?.urlPhoto,
                contentDescription = person?.username,
                size = 96.dp
            )
            // A generic title is shown when no person is given.
            Text(
                text = person?.username ?: "Votre accès",
                color = Color.White,
                fontSize = 42.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 18.dp),
                textAlign = TextAlign.Center,
            )
            Text(
                text = subtitle, color = Color(0xFFCBD5E1), fontSize = 18.sp, modifier = Modifier.padding(top = 8.dp)
            )
            Spacer(Modifier.height(24.dp))
            // The bar is drawn at a fixed 0.72 fraction.
            LinearProgressIndicator(
                progress = { 0.72f },
                modifier = Modifier
                    .width(220.dp)
                    .height(8.dp)
                    .clip(RoundedCornerShape(999.dp)),
                color = Color(0xFF34D399),
                trackColor = Color(0xFF1E293B),
            )
            Spacer(Modifier.height(24.dp))
            // The cancel button appears only when a cancel callback is given.
            onCancel?.let { CancelButton(onCancel = it,) }
        }
    }
}

/**
 * Dismissible overlay for an action confirmation: back, a tap outside or the cancel button
 * cancels. The body follows the status: success text, failure with a rescan button, or a waiting
 * or verifying label with cancel.
 */
@Composable
private fun ConfirmActionOverlay(
    active: Boolean,
    confirmationState: TabletActionConfirmationState?,
    verifyBadge: () -> Unit?,
    cancel: () -> Unit?
) {
    TerminalOverlay(active = active, dismissible = true, onRequestDismiss = cancel) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With no confirmation the dark layer is still drawn, but empty.
            if (confirmationState != null) {
                Text(
                    text = "Validation d'action",
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = confirmationState.request.actionLabel,
                    color = Color(0xFFA5F3FC),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 10.dp),
                )

                // Any status other than success and failure falls to the last branch, which tells
                // verifying apart from waiting for the badge.
                when (confirmationState.status) {
                    TabletActionConfirmationStatus.SUCCESS -> {
                        Text(
                            text = "ACTION VALIDÉE", color = Color(0xFF34D399), fontSize = 18.sp,
                            fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 34.dp),
                        )
                        Text(
                            text = "Retour à l'accueil du chariot en cours.",
                            color = Color(0xFFCBD5E1), fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 10.dp),
                        )
                    }

                    TabletActionConfirmationStatus.FAILURE -> {
                        ConfirmationScanFeedback(
                            text = "ÉCHEC DE LA VALIDATION",
                            color = Color(0xFFFB7185),
                            background = Color(0xFFF43F5E).copy(alpha = 0.16f),
                        )
                        confirmationState.failureMessage?.let { message ->
                            Text(
                                text = message, color = Color(0xFFCBD5E1), fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(top = 14.dp),
                            )
                        }
                        // The failure button calls verifyBadge instead of cancelling, so the user
                        // starts a new scan from the failure state.
                        GuideTotemCloseButton(
                            onClose = {
                            verifyBadge()
                        },
                            background = Color(0xFF059669),
                            contentColor = Color.White,
                            text = "SCAN DU BADGE"
                        )
                    }

                    else -> {
                        ConfirmationScanFeedback(
                            text = if (confirmationState.status == TabletActionConfirmationStatus.VERIFYING) {
                                "VÉRIFICATION ..."
                            } else {
                                "EN ATTENTE DU BADGE"
                            },
                            color = Color(0xFFA5F3FC),
                            background = Color(0xFF22D3EE).copy(alpha = 0.14f),
                        )
                        // Cancel stays available while waiting and while verifying.
                        GuideTotemCloseButton(
                            onClose = cancel,
                            background = Color(0xFF334155),
                            contentColor = Color(0xFFF8FAFC),
                            text = "ANNULER"
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ConfirmationScanFeedback(text: String, color: Color, background: Color) {
    // Padding before the clip leaves outer space; the background then fills the clipped pill, and
    // the inner padding sets the label's margin inside it.
    Text(
        text = text,
        color = color,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        modifier = Modifier
            .padding(top = 44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(background)
            .padding(horizontal = 26.dp, vertical = 14.dp),
    )
}

/**
 * Shows success after the minimum verifying time, keeps it visible, then, if the same request is
 * still pending, makes the badge holder the active caregiver, hands the action to the actions view
 * and closes the dialog.
 */
private fun finishWithSuccess(
    scope: CoroutineScope,
    verificationStartedAtMillis: Long,
    confirmation: TabletActionConfirmationState,
    displayedRoomContext: TabletRoomContext,
    isInProgress: MutableState<Boolean>,
    actionConfirmation: MutableState<TabletActionConfirmationState?>,
    activePersonnelCode: MutableState<String?>,
    activePersonnelName: MutableState<String?>,
    confirmedAction: MutableState<TabletConfirmedAction?>,
    authorizedPersonnelCode: String,
    authorizedPersonnelName: String?,
) {
    // Timeline: started at 0, answered at 300 ms, success shown at 450 ms, action handed over at 1
    // 050 ms.
    scope.launch {
        // Keep the verification state visible for at least 450 ms.
        val verificationDelay = (MINIMUM_ACTION_CONFIRMATION_LOADING_MILLIS - (System.currentTimeMillis() - verificationStartedAtMillis))
            .coerceAtLeast(0L)
        delay(verificationDelay)
        // Cleared before success is shown, but the success status still blocks new scans in
        // confirmActionWithBadge.
        isInProgress.value = false
        actionConfirmation.value = confirmation.copy(status = TabletActionConfirmationStatus.SUCCESS)
        delay(ACTION_CONFIRMATION_SUCCESS_DURATION_MILLIS)
        // Only apply the result if the same request is still pending.
        val currentConfirmation = actionConfirmation.value ?: return@launch
        // A cancelled dialog, or a newer request such as id 8 replacing id 7, makes this result be
        // dropped.
        if (currentConfirmation.request.id != confirmation.request.id) return@launch
        // From here actions no longer need a badge confirmation, because the actions view is told
        // to require one only while no code is active.
        activePersonnelCode.value = authorizedPersonnelCode
        // A blank or missing authorized name falls back to the collaborator with the same code in
        // the room read at scan time, and can end up null.
        activePersonnelName.value = authorizedPersonnelName?.takeIf { it.isNotBlank() }
            ?: displayedRoomContext.presentCollaborators.firstOrNull { it.personnelCode == authorizedPersonnelCode }?.username
        // The confirmed action keeps the request id, action and resident, so the actions view can
        // match it to what was asked.
        confirmedAction.value = TabletConfirmedAction(
            id = confirmation.request.id,
            actionId = confirmation.request.actionId,
            residentId = confirmation.request.residentId,
            personnelCode = authorizedPersonnelCode,
        )
        // Closing the dialog last means the success text stays up until the action is handed over.
        actionConfirmation.value = null
    }
}

/**
 * Turns the authorize answer into a result. A body that does not decode or denies authorization
 * fails; otherwise the badge's smartphone id is stored and the button list for this code and
 * resident decides whether the action is allowed.
 */
fun confirmActionWithBadgeAuthorization(
    identity: HealthcallBadgeIdentity,
    tabletUuid: String,
    clientNumber: String,
    personnelCode: String,
    confirmation: TabletActionConfirmationState,
    scope: CoroutineScope,
    verificationStartedAtMillis: Long,
    isInProgress: MutableState<Boolean>,
    actionConfirmation: MutableState<TabletActionConfirmationState?>,
    smartphoneUuids: MutableState<Map<String, String>>,
    displayedRoomContext: TabletRoomContext,
    activePersonnelCode: MutableState<String?>,
    activePersonnelName: MutableState<String?>,
    confirmedAction: MutableState<TabletConfirmedAction?>,
    response: String,
) {
    // A body that does not decode is treated like a service failure, not a refusal.
    val authorization = runCatching {
        GroovitApiClient.json.decodeFromString<TabletAuthorizationResponse>(response)
    }.getOrElse {
        finishWithFailure(scope, verificationStartedAtMillis, confirmation, isInProgress, actionConfirmation, "La vérification des droits est indisponible. Réessayez le scan.")
        return
    }

    // An authorization that decodes but says no gives the not-present message.
    if (!authorization.authorized) {
        finishWithFailure(scope, verificationStartedAtMillis, confirmation, isInProgress, actionConfirmation, "Ce badge ne correspond à aucune personne présente dans la chambre.")
        return
    }

    // Stored as soon as authorization passes, even if the action check then fails.
    identity.smartphoneUuid?.let { uuid ->
        smartphoneUuids.value = smartphoneUuids.value + (personnelCode to uuid)
    }

    // The list is requested for the confirmation's resident, which may be null for actions without
    // a resident.
    GroovitTabletApiClient.getButtonList(
        tabletUuid = tabletUuid,
        clientNumber = clientNumber,
        personnelCode = personnelCode,
        residentId = confirmation.request.residentId,
        onSuccess = { buttonListResponse ->
            val buttons = runCatching {
                // A button list that does not decode fails with the unavailability message; the
                // labelled return leaves only this callback.
                GroovitApiClient.json.decodeFromString<List<ActionButtonItem>>(buttonListResponse)
            }.getOrElse {
                finishWithFailure(scope, verificationStartedAtMillis, confirmation, isInProgress, actionConfirmation, "La vérification des droits est indisponible. Réessayez le scan.")
                return@getButtonList
            }
            val isAuthorizedForAction = buttons.any { button ->
                button.id == confirmation.request.actionId && !button.disabled
            }
            if (isAuthorizedForAction) {
                finishWithSuccess(
                    scope = scope,
                    verificationStartedAtMillis = verificationStartedAtMillis,
                    confirmation = confirmation,
                    displayedRoomContext = displayedRoomContext,
                    isInProgress = isInProgress,
                    actionConfirmation = actionConfirmation,
                    activePersonnelCode = activePersonnelCode,
                    activePersonnelName = activePersonnelName,
                    confirmedAction = confirmedAction,
                    authorizedPersonnelCode = personnelCode,
                    authorizedPersonnelName = authorization.collaborator?.nom,
                )
            } else {
                finishWithFailure(scope, verificationStartedAtMillis, confirmation, isInProgress, actionConfirmation, "Cette action n’est pas autorisée pour ce membre du personnel.")
            }
        },
        onError = {
            finishWithFailure(scope, verificationStartedAtMillis, confirmation, isInProgress, actionConfirmation, "La vérification des droits est indisponible. Réessayez le scan.")
        },
    )
}

/**
 * An authorize transport error ends as the generic unavailability failure after the minimum
 * verifying time.
 */
fun confirmActionWithBadgeOnError(
    scope: CoroutineScope,
    verificationStartedAtMillis: Long,
    confirmation: TabletActionConfirmationState,
    isInProgress: MutableState<Boolean>,
    actionConfirmation: MutableState<TabletActionConfirmationState?>,
    reason: String,
) {
    finishWithFailure(scope, verificationStartedAtMillis, confirmation, isInProgress, actionConfirmation, "La vérification des droits est indisponible. Réessayez le scan.")
}

/**
 * Routes each badge read: a pending action confirmation takes precedence; otherwise the read is a
 * presence login, shown in the presence prompt when one is open.
 */
private fun onNfcBadgeDetected(
    actionConfirmation: MutableState<TabletActionConfirmationState?>,
    tabletUuid: String,
    clientNumber: String,
    isInProgress: MutableState<Boolean>,
    scope: CoroutineScope,
    smartphoneUuids: MutableState<Map<String, String>>,
    displayedRoomContext: TabletRoomContext,
    activePersonnelCode: MutableState<String?>,
    activePersonnelName: MutableState<String?>,
    confirmedAction: MutableState<TabletConfirmedAction?>,
    presenceConfirmation: MutableState<TabletActionConfirmationState?>,
    presenceInProgress: MutableState<Boolean>,
    presenceCode: MutableState<String?>,
    presenceTimestamp: MutableLongState,
    presences: TabletRoomPresencesState,
    notification: MutableState<TabletNotificationContent?>,
    nfcScanCount: MutableLongState,
    ledFeedbackController: TabletLedFeedbackController,
    residentWorkflow: MutableState<TabletResidentWorkflow?>,
    returnToIdleWhenPresenceIsEmpty: MutableState<Boolean>,
    nfcScan: MutableState<TabletRoomNfcScan?>,
    showActions: MutableState<Boolean>,
    badgeUid: String,
) {
    // Read once here, so the confirmation step works on the state as it was when the badge was
    // read.
    val confirmation = actionConfirmation.value
    if (confirmation != null) {
        confirmActionWithBadge(
            tabletUuid,
            clientNumber,
            isInProgress,
            actionConfirmation,
            scope,
            smartphoneUuids,
            displayedRoomContext,
            activePersonnelCode,
            activePersonnelName,
            confirmedAction,
            badgeUid,
            confirmation,
        )
        // A badge used for a confirmation is never also recorded as a presence.
        return
    }

    if (presenceConfirmation.value != null) {
        // The presence prompt holder is passed as the confirmation to update, and the last
        // argument makes the login show verifying and failure inside the prompt.
        onPresenceBadgeDetected(
            tabletUuid,
            clientNumber,
            presenceInProgress,
            presenceCode,
            presenceTimestamp,
            presenceConfirmation,
            displayedRoomContext,
            presences,
            notification,
            nfcScanCount,
            smartphoneUuids,
            ledFeedbackController,
            residentWorkflow,
            activePersonnelCode,
            activePersonnelName,
            returnToIdleWhenPresenceIsEmpty,
            nfcScan,
            showActions,
            badgeUid,
            true,
        )
    } else {
        // With no prompt open, the prompt holder is null, so only notifications report refusal or
        // failure.
        onPresenceBadgeDetected(
            tabletUuid,
            clientNumber,
            presenceInProgress,
            presenceCode,
            presenceTimestamp,
            presenceConfirmation,
            displayedRoomContext,
            presences,
            notification,
            nfcScanCount,
            smartphoneUuids,
            ledFeedbackController,
            residentWorkflow,
            activePersonnelCode,
            activePersonnelName,
            returnToIdleWhenPresenceIsEmpty,
            nfcScan,
            showActions,
            badgeUid,
        )
    }
}

/**
 * Counts logo taps with no time limit between them: taps one to four only count, and the fifth
 * resets to 0 and asks for maintenance access. The PIN dialog opens only if that request calls
 * back.
 */
fun onHealthcallLogoClick(
    context: Context,
    tapCount: MutableIntState,
    isMaintenanceSurfaceRequested: MutableState<Boolean>,
) {
    tapCount.intValue = tapCount.intValue + 1
    // Five taps on the logo request maintenance access.
    if (tapCount.intValue == 5) {
        tapCount.intValue = 0
        MaintenanceAccess.request(context) {
            isMaintenanceSurfaceRequested.value = true
        }
    }
}

// ── NFC lifecycle hook ────────────────────────────────────────────────────────

@Composable
private fun observeNfcLifecycle(nfcReader: NfcBadgeReader?) {
    // Read from the composition, so the effect below follows the current lifecycle owner.
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on owner and reader, so a new reader or owner removes the old observer and stops the
    // old reader first.
    DisposableEffect(lifecycleOwner, nfcReader) {
        // Reading follows the screen's visibility: started on resume, stopped on pause; other
        // events are ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> nfcReader?.start()
                Lifecycle.Event.ON_PAUSE  -> nfcReader?.stop()
                else                      -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The reader is started at once too, not only on the next resume.
        nfcReader?.start()

        // Leaving the composition removes the observer and stops reading.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            nfcReader?.stop()
        }
    }
}

// Callbacks that react to workflow results, confirmations and panel actions, and the small
// functions that write to the screen's state holders.

private fun dismissWorkflow(workflowState: MutableState<TabletResidentWorkflow?>) {
    // Closing a workflow returns the screen to the room views; nothing is reloaded.
    workflowState.setWorkflow(null)
}

/**
 * After a saved actage the workflow closes, actions and presences reload, and a notification names
 * the resident.
 */
private fun onActageSaved(
    workflow: TabletResidentWorkflow.Actage,
    actionListState: TabletActionListState,
    presencesState: TabletRoomPresencesState,
    workflowState: MutableState<TabletResidentWorkflow?>,
    notificationState: MutableState<TabletNotificationContent?>,
) {
    val resident = workflow.context.resident
    // Full name as first name, a space, then last name.
    val residentName = "${resident.firstname} ${resident.lastname}"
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

/**
 * Closes the actage when its caregiver is no longer present and reloads presences; actions are not
 * reloaded.
 */
private fun onActagePresenceLost(
    presencesState: TabletRoomPresencesState,
    workflowState: MutableState<TabletResidentWorkflow?>,
    notificationState: MutableState<TabletNotificationContent?>,
) {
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

/**
 * Same effect as dismissWorkflow, used by the planned tech screen.
 */
private fun dismissWorkflowState(workflowState: MutableState<TabletResidentWorkflow?>) {
    workflowState.setWorkflow(null)
}

/**
 * After validated tasks the roadmap closes, actions and presences reload, and the notification
 * gives the count.
 */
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
    // A count of 3 reads "3 tâche(s) ont été validée(s).".
    notificationState.setNotification(
        TabletNotificationContent(
            title = "Tâches validées",
            message = "$selectedCount tâche(s) ont été validée(s).",
            null,
        ),
    )
}

/**
 * Closes the roadmap when its caregiver is gone and reloads presences only.
 */
private fun onRoadmapPresenceLost(
    presencesState: TabletRoomPresencesState,
    workflowState: MutableState<TabletResidentWorkflow?>,
    notificationState: MutableState<TabletNotificationContent?>,
) {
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

/**
 * Same effect as dismissWorkflow, used by the planned care screen.
 */
private fun dismissRoadmapState(workflowState: MutableState<TabletResidentWorkflow?>) {
    workflowState.setWorkflow(null)
}

/**
 * After validated maintenance the workflow closes, actions and presences reload, and the count is
 * reported.
 */
private fun onMaintenanceValidated(
    actionListState: TabletActionListState,
    presencesState: TabletRoomPresencesState,
    workflowState: MutableState<TabletResidentWorkflow?>,
    notificationState: MutableState<TabletNotificationContent?>,
    selectedCount: Int,
) {
    workflowState.setWorkflow(null)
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

/**
 * Closes the maintenance when its caregiver is gone and reloads presences only.
 */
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

/**
 * The actions view replaces the stored room context as a whole; the next merge still overlays
 * fetched residents and collaborators.
 */
private fun onRoomContextSelected(roomContextState: MutableState<TabletRoomContext>, context: TabletRoomContext) {
    roomContextState.setRoomContext(context)
}

/**
 * Called by the actions view after it has run the confirmed action, so it is not run twice.
 */
private fun onConfirmedActionCleared(confirmedActionState: MutableState<TabletConfirmedAction?>) {
    confirmedActionState.setConfirmedAction(null)
}

/**
 * The counter is raised before it is read, so a counter at 4 gives this request id 5. Any open
 * action confirmation is replaced by the new one.
 */
private fun onConfirmationRequested(
    requestCounter: MutableLongState,
    confirmationState: MutableState<TabletActionConfirmationState?>,
    action: TabletActionAvailability,
    resident: Resident?,
) {
    requestCounter.setRequestCounter(requestCounter.longValue + 1L)
    // The status is left to the state's defaults; the resident name is null when the action has no
    // resident.
    confirmationState.setConfirmationState(
        TabletActionConfirmationState(
            TabletActionConfirmationRequest(
                id = requestCounter.longValue,
                actionId = action.button.id,
                actionLabel = action.button.label,
                residentId = resident?.id,
                residentName = resident?.let { "${it.firstname} ${it.lastname}" },
            ),
        ),
    )
}

/**
 * Same id scheme as action confirmations, so a prompt and a confirmation never share an id; the
 * purpose marks the prompt as a presence requirement.
 */
private fun onPresenceRequiredRequested(
    requestCounter: MutableLongState,
    pendingConfirmationState: MutableState<TabletActionConfirmationState?>,
    action: TabletActionAvailability,
    resident: Resident?,
) {
    requestCounter.setRequestCounter(requestCounter.longValue + 1L)
    pendingConfirmationState.setPendingConfirmation(
        TabletActionConfirmationState(
            TabletActionConfirmationRequest(
                id = requestCounter.longValue,
                actionId = action.button.id,
                actionLabel = action.button.label,
                residentId = resident?.id,
                residentName = resident?.let { "${it.firstname} ${it.lastname}" },
                purpose = TabletBadgePromptPurpose.PRESENCE_REQUIRED,
            ),
        ),
    )
}

/**
 * Cancelling drops the prompt and the waiting action with it.
 */
private fun onPresenceRequirementCancelled(pendingConfirmationState: MutableState<TabletActionConfirmationState?>) {
    pendingConfirmationState.setPendingConfirmation(null)
}

/**
 * Keeps the request and shows the failure in it; with no open prompt the value stays null.
 */
private fun onPresenceRequirementRejected(pendingConfirmationState: MutableState<TabletActionConfirmationState?>, message: String) {
    val current = pendingConfirmationState.value
    pendingConfirmationState.setPendingConfirmation(
        current?.copy(
            status = TabletActionConfirmationStatus.FAILURE,
            failureMessage = message,
        ),
    )
}

/**
 * Called once the actions view has handled the scan, so the same scan is not handled again.
 */
private fun onSearchNfcScanCleared(nfcScanState: MutableState<TabletRoomNfcScan?>) {
    nfcScanState.setNfcScan(null)
}

/**
 * Only a false value hides the actions; true leaves the state as it is.
 */
private fun onActionsPulledDown(actionsRevealState: MutableState<Boolean>, active: Boolean) {
    if (!active) {
        actionsRevealState.value = false
    }
}

/**
 * Setting a notification also restarts the clear timer in TabletRoomScreen.
 */
private fun onNotificationShown(notificationState: MutableState<TabletNotificationContent?>, notification: TabletNotificationContent) {
    notificationState.setNotification(notification)
}

/**
 * Clearing cancels the pending clear timer.
 */
private fun onNotificationCleared(notificationState: MutableState<TabletNotificationContent?>) {
    notificationState.setNotification(null)
}

private fun onDisplayClosed(displayState: MutableState<String?>) {
    displayState.setDisplayText(null)
}

/**
 * Opening any workflow replaces the current one; the context keeps the resident, the caregiver's
 * code and their smartphone id for the workflow screen.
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

/**
 * Same pattern for planned tech.
 */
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

/**
 * Same pattern for actage.
 */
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

/**
 * Shows the actions panel unconditionally.
 */
private fun onActionsPanelShown(actionsRevealState: MutableState<Boolean>) {
    actionsRevealState.value = true
}

/**
 * Cancelling a confirmation drops the request; a result still pending for it is discarded by the
 * id check in finishWithSuccess.
 */
private fun onConfirmationDismissed(confirmationState: MutableState<TabletActionConfirmationState?>) {
    confirmationState.setConfirmationState(null)
}

/**
 * Called by the actions view after a successful presence prompt, which closes it.
 */
private fun onPresenceRequirementDismissed(pendingConfirmationState: MutableState<TabletActionConfirmationState?>) {
    pendingConfirmationState.setPendingConfirmation(null)
}

private fun onSearchQueryChanged(searchQueryState: MutableState<String?>, query: String) {
    searchQueryState.setSearchQuery(query)
}

/**
 * The dialog is hidden before the maintenance activity starts, so it is not shown again on return.
 */
private fun onMaintenanceMenuClicked(menuVisibleState: MutableState<Boolean>, context: Context) {
    menuVisibleState.value = false
    context.startActivity(Intent(context, MaintenanceActivity::class.java))
}

private fun onMaintenanceMenuDismissed(menuVisibleState: MutableState<Boolean>) {
    menuVisibleState.value = false
}

/**
 * These setters are plain writes to the holder, named after the value it carries.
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

private fun MutableState<TabletRoomContext>.setRoomContext(value: TabletRoomContext) {
    this.value = value
}

private fun MutableState<TabletNotificationContent?>.setNotification(value: TabletNotificationContent?) {
    this.value = value
}

/**
 * Writes through intValue, which avoids boxing the int.
 */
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
 * Writes through longValue, which avoids boxing the long.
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

/**
 * Used for the shared confirmation id counter; callers pass the current value plus one.
 */
private fun MutableLongState.setRequestCounter(value: Long) {
    longValue = value
}

// Releases the LED feedback when the screen leaves the composition.
private fun DisposableEffectScope.ledFeedbackEffect(
    feedbackController: TabletLedFeedbackController,
): DisposableEffectResult = onDispose { feedbackController.dispose() }
