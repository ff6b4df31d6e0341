package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomContext
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomMockGateway
import com.zalrolin.healthcall.healthcall.helpers.TabletDisplayPreferences
import com.zalrolin.healthcall.healthcall.services.led.TabletLedFeedbackController
import com.zalrolin.healthcall.healthcall.services.nfc.NfcBadgeReader
import com.zalrolin.healthcall.healthcall.ui.dialogs.PinCodeDialog
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionListState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.rememberTabletActionList
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.LocalTabletBackupAlertActive
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletConfirmedAction
import com.zalrolin.healthcall.healthcall.ui.views.tablet.notifications.TabletNotificationContent
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomNfcScan
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomPresencesState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomResidentsState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.rememberTabletRoomPresences
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.rememberTabletRoomResidents
import kotlinx.coroutines.delay

/**
 * Notifications clear themselves this long after they are set (see the effect on
 * notification.value).
 */
private const val TABLET_NOTIFICATION_DURATION_MILLIS = 9_000L
private const val NFC_DUPLICATE_GUARD_MILLIS = 3_000L
private const val MINIMUM_ACTION_CONFIRMATION_LOADING_MILLIS = 450L
private const val ACTION_CONFIRMATION_SUCCESS_DURATION_MILLIS = 600L
private const val LED_FEEDBACK_DURATION_MILLIS = 5_000L

@Composable
fun TabletRoomScreen(
    roomNumber: String,
    tabletUuid: String,
    clientNumber: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // This is null when the context is not an Activity. No NFC reader is created then.
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val tabletLedFeedbackController = remember(coroutineScope) {
        TabletLedFeedbackController(
            scope = coroutineScope
        )
    }
    // Residents from the mock room are dropped so that only the resident loader ever fills this
    // list. Keyed on roomNumber, so a new room starts from an empty resident list.
    val roomContextState = remember(roomNumber) {
        mutableStateOf(TabletRoomMockGateway.loadRoom(roomNumber).copy(residents = emptyList()))
    }
    val activePersonnelCodeState = remember { mutableStateOf<String?>(null) }
    val residentsState = rememberTabletRoomResidents(
        tabletUuid = tabletUuid,
        clientNumber = clientNumber,
        roomNumber = roomNumber
    )
    val presencesState = rememberTabletRoomPresences(
        tabletUuid = tabletUuid,
        clientNumber = clientNumber
    )
    val displayedRoomContext = roomContextState.value
    // While residents are loading or have failed, the last list stored in roomContextState stays
    // on screen instead of an empty one.
    val roomContext = if (residentsState.isLoading || residentsState.error != null) {
        displayedRoomContext
    } else {
        displayedRoomContext.copy(residents = residentsState.residents)
    }
    // Same rule for collaborators: a loading or failed presence fetch keeps the previously stored
    // collaborators.
    val roomContextWithActions = if (presencesState.isLoading || presencesState.error != null) {
        roomContext
    } else {
        roomContext.copy(
            collaborators = presencesState.collaborators
        )
    }
    // An identified person counts as present even if no collaborator is listed. Without this, the
    // actions branch would not show after a badge login.
    val hasPresentCollaborators =
        roomContextWithActions.presentCollaborators.isNotEmpty() ||
            activePersonnelCodeState.value != null
    // Null or blank personnel codes are skipped, and each code appears once.
    val presentPersonnelCodes = roomContextWithActions.presentCollaborators
        .mapNotNull { collaborator ->
            collaborator.personnelCode?.takeIf { it.isNotBlank() }
        }
        .distinct()
    // The active code is merged with the present ones without duplicates. For example, present
    // ["A", "B"] and active "B" give ["A", "B"]. Present ["A"] and active "C" give ["A", "C"].
    val personnelCodesForActions = (presentPersonnelCodes + listOfNotNull(activePersonnelCodeState.value))
        .distinct()
    val residentIdsForActions = roomContextWithActions.residents.map { resident -> resident.id }
    val actionsState = rememberTabletActionList(
        tabletUuid = tabletUuid,
        clientNumber = clientNumber,
        personnelCodes = personnelCodesForActions,
        residentIds = residentIdsForActions,
        canLoadActions = !residentsState.isLoading && residentsState.error == null,
        initialActions = roomContext.actions
    )
    // This is true only when an action with id "backup" has a non-null count above zero. A missing
    // action or a null count gives false.
    val hasBackupRequest = actionsState.actions
        .firstOrNull { action -> action.button.id == "backup" }
        ?.button
        ?.count
        ?.let { count -> count > 0 }
        ?: false
    // The stored preference is read once per tabletUuid. It is not read again when the screen
    // recomposes.
    val showActionsByDefault = remember(tabletUuid) {
        TabletDisplayPreferences.showActionsByDefault(context)
    }
    // The shown or hidden choice is kept in saved state, so it survives activity recreation for
    // the same tablet.
    val showActionsState = rememberSaveable(tabletUuid) { mutableStateOf(showActionsByDefault) }
    val selectedResidentWorkflowState = remember { mutableStateOf<TabletResidentWorkflow?>(null) }
    val activePersonnelNameState = remember { mutableStateOf<String?>(null) }
    val smartphoneUuidsByPersonnelCodeState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val shouldReturnToIdleWhenPresenceIsEmptyState = remember { mutableStateOf(false) }
    var notification = remember { mutableStateOf<TabletNotificationContent?>(null) }
    val actionPinAttemptsState = remember { mutableIntStateOf(0) }
    val showPinDialogState = remember { mutableStateOf(false) }
    var pinCode by remember { mutableStateOf("") }
    val pendingRoomNfcScanState = remember { mutableStateOf<TabletRoomNfcScan?>(null) }
    val lastAcceptedNfcPayloadState = remember { mutableStateOf<String?>(null) }
    val lastAcceptedNfcAtMillisState = remember { mutableLongStateOf(0L) }
    val roomNfcSequenceState = remember { mutableLongStateOf(0L) }
    var roomInformationWasUnavailable by remember { mutableStateOf(false) }
    val isNfcLoginInProgressState = remember { mutableStateOf(false) }
    val actionConfirmedAtMillisState = remember { mutableLongStateOf(0L) }
    val actionConfirmationState = remember {
        mutableStateOf<TabletActionConfirmationState?>(null)
    }
    val presenceBadgePromptState = remember {
        mutableStateOf<TabletActionConfirmationState?>(null)
    }
    val confirmedActionState = remember { mutableStateOf<TabletConfirmedAction?>(null) }
    val isActionConfirmationInProgressState = remember { mutableStateOf(false) }

    // The LED controller is closed when this screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            tabletLedFeedbackController.close()
        }
    }

    // Keyed on the two null checks, so the LED call runs again only when a prompt appears or goes
    // away, not when its content changes.
    LaunchedEffect(actionConfirmationState.value != null, presenceBadgePromptState.value != null) {
        tabletLedFeedbackController.setIdentityPromptActive(
            actionConfirmationState.value != null || presenceBadgePromptState.value != null
        )
    }

    LaunchedEffect(hasBackupRequest) {
        tabletLedFeedbackController.setBackupAlertActive(hasBackupRequest)
    }

    // The reader is created again only when the activity changes.
    val nfcBadgeReader = remember(activity) {
        activity?.let {
            NfcBadgeReader(
                activity = it,
                onEmployeeTagDetected = ::onNfcLoginPayloadReceived,
                onRoomTagDetected = { qrCodePayload ->
                    onNfcBadgeDetected(
                        actionConfirmationState = actionConfirmationState,
                        tabletUuid = tabletUuid,
                        clientNumber = clientNumber,
                        isActionConfirmationInProgress = isActionConfirmationInProgressState,
                        coroutineScope = coroutineScope,
                        smartphoneUuidsByNumber = smartphoneUuidsByPersonnelCodeState,
                        roomContext = roomContextWithActions,
                        activePersonnelCode = activePersonnelCodeState,
                        activePersonnelName = activePersonnelNameState,
                        confirmedAction = confirmedActionState,
                        presenceBadgePromptState = presenceBadgePromptState,
                        isNfcLoginInProgress = isNfcLoginInProgressState,
                        lastAcceptedNfcPayload = lastAcceptedNfcPayloadState,
                        lastAcceptedNfcAtMillis = lastAcceptedNfcAtMillisState,
                        presencesState = presencesState,
                        notification = notification,
                        roomNfcSequence = roomNfcSequenceState,
                        tabletLedFeedbackController = tabletLedFeedbackController,
                        selectedResidentWorkflow = selectedResidentWorkflowState,
                        shouldReturnToIdleWhenPresenceIsEmpty = shouldReturnToIdleWhenPresenceIsEmptyState,
                        pendingRoomNfcScan = pendingRoomNfcScanState,
                        showActionsState = showActionsState,
                        qrCodePayload = qrCodePayload
                    )
                }
            )
        }
    }

    // Registration follows the lifecycle owner. observeNfcReader must return the result of this
    // DisposableEffect scope, and it is disposed when the reader or the owner changes.
    DisposableEffect(nfcBadgeReader, lifecycleOwner) {
        observeNfcReader(lifecycleOwner, nfcBadgeReader, this)
    }

    // Each good resident load is copied into roomContextState. Later add, remove and sleep toggles
    // then work on that list, and it survives a later reload or error.
    LaunchedEffect(residentsState.isLoading, residentsState.error, residentsState.residents) {
        if (!residentsState.isLoading && residentsState.error == null) {
            roomContextState.value = roomContextState.value.copy(
                residents = residentsState.residents
            )
        }
    }

    // Each good presence load is copied into roomContextState the same way.
    LaunchedEffect(presencesState.isLoading, presencesState.error, presencesState.collaborators) {
        if (!presencesState.isLoading && presencesState.error == null) {
            roomContextState.value = roomContextState.value.copy(
                collaborators = presencesState.collaborators
            )

            // This flag is used once: the first good presence load after it is set clears it.
            // Actions are hidden only if that load finds nobody present and the tablet's default
            // is to hide them.
            if (shouldReturnToIdleWhenPresenceIsEmptyState.value) {
                if (presencesState.collaborators.isEmpty() && !showActionsByDefault) {
                    showActionsState.value = false
                }
                shouldReturnToIdleWhenPresenceIsEmptyState.value = false
            }
        }
    }

    // The flag records that residents failed at some point. Actions are retried only when
    // residents recover after that failure and the action load is in error, not after every normal
    // load.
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

    // A personnel code is logged in but nobody is present and the actions failed to load. The
    // login is then dropped, the pending scan is cleared, actions are hidden and the user is asked
    // to identify again.
    LaunchedEffect(
        activePersonnelCodeState.value,
        presentPersonnelCodes,
        actionsState.isLoading,
        actionsState.error
    ) {
        val loggedPersonnelCode = activePersonnelCodeState.value
        if (
            loggedPersonnelCode != null &&
            presentPersonnelCodes.isEmpty() &&
            !actionsState.isLoading &&
            actionsState.error != null
        ) {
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

    // A new notification cancels the pending delay and starts a new 9 s timer. Setting it to null
    // cancels the timer.
    LaunchedEffect(notification.value) {
        if (notification.value != null) {
            delay(TABLET_NOTIFICATION_DURATION_MILLIS)
            notification.value = null
        }
    }

    // The backup alert flag reaches every composable below through this composition local.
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
            showActionsByDefault = showActionsByDefault,
            showActionsState = showActionsState,
            selectedResidentWorkflowState = selectedResidentWorkflowState,
            activePersonnelNameState = activePersonnelNameState,
            notification = notification,
            actionPinAttempts = actionPinAttemptsState,
            showPinDialog = showPinDialogState,
            activePersonnelCodeState = activePersonnelCodeState,
            smartphoneUuidsState = smartphoneUuidsByPersonnelCodeState,
            confirmedActionState = confirmedActionState,
            actionConfirmedAtMillis = actionConfirmedAtMillisState,
            actionConfirmationState = actionConfirmationState,
            presenceBadgePromptState = presenceBadgePromptState,
            pendingRoomNfcScan = pendingRoomNfcScanState
        )
    }

    if (showPinDialogState.value) {
        PinCodeDialog(
            pinCode = pinCode,
            onPinCodeChange = { pinCode = it },
            onConfirm = { onPinDialogConfirmed(context, showPinDialogState) },
            onDismiss = { dismissPinDialog(showPinDialogState) },
            "002024"
        )
    }
}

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
    showActionsByDefault: Boolean,
    showActionsState: MutableState<Boolean>,
    selectedResidentWorkflowState: MutableState<TabletResidentWorkflow?>,
    activePersonnelNameState: MutableState<String?>,
    notification: MutableState<TabletNotificationContent?>,
    actionPinAttempts: MutableIntState,
    showPinDialog: MutableState<Boolean>,
    activePersonnelCodeState: MutableState<String?>,
    smartphoneUuidsState: MutableState<Map<String, String>>,
    confirmedActionState: MutableState<TabletConfirmedAction?>,
    actionConfirmedAtMillis: MutableLongState,
    actionConfirmationState: MutableState<TabletActionConfirmationState?>,
    presenceBadgePromptState: MutableState<TabletActionConfirmationState?>,
    pendingRoomNfcScan: MutableState<TabletRoomNfcScan?>
) {
    val selectedResidentWorkflow = selectedResidentWorkflowState.value
    // Branches are checked in order. A selected resident workflow is shown only when nobody is
    // present, and it stays selected while presence hides it.
    when {
        presencesState.isLoading -> {
            TabletRoomLoadingScreen(
                modifier = modifier,
                message = "Chargement de la présence..."
            )
        }

        // A blank error message falls back to the default text.
        presencesState.error != null -> {
            TabletRoomPresenceErrorScreen(
                modifier = modifier,
                message = presencesState.error.ifBlank {
                    "Impossible de charger la présence de la chambre."
                },
                onRetry = presencesState::retry
            )
        }

        hasPresentCollaborators -> {
            if (showActionsState.value) {
                TabletRoomActionsScreen(
                    roomContext = roomContext,
                    modifier = modifier,
                    actionsState = actionsState,
                    activePersonnelName = activePersonnelNameState.value,
                    notification = notification.value,
                    onHideActions = {
                        activePersonnelNameState.value = null

                        if (roomContext.presentCollaborators.isEmpty() && !showActionsByDefault) {
                            // Hiding takes effect only when nobody is present and the default is
                            // to hide. Otherwise actions stay visible. The active name is cleared
                            // either way.
                            showActionsState.value = false
                        } else {
                            showActionsState.value = true
                        }
                    },
                    onRemoveResident = { resident ->
                        roomContextState.value = roomContextState.value.removeResident(resident)
                    },
                    onOpenResidentWorkflow = { workflow ->
                        selectedResidentWorkflowState.value = workflow
                    },
                    onTransmit = { content ->
                        if (actionPinAttempts.intValue >= 2) {
                            // The PIN dialog opens only after at least two attempts. Below two, an
                            // incorrect-PIN notification is shown instead.
                            showPinDialog.value = true
                        } else {
                            showDetailedTabletFeedback(
                                notification = notification,
                                title = "⚠️ Format incorrect",
                                message = "Le code PIN saisi est incorrect. Réessayez.",
                                smartphoneReason = null
                            )
                        }
                    }
                )
            } else {
                TabletRoomHiddenActionsScreen(
                    roomContext = roomContext,
                    tabletUuid = tabletUuid,
                    modifier = modifier,
                    onShowActions = { showActionsState.value = true }
                )
            }
        }

        selectedResidentWorkflow != null -> {
            when (selectedResidentWorkflow) {
                TabletResidentWorkflow.Pairing -> {
                    // A validated smartphone number gets a newly generated UUID. Validating the
                    // same number again replaces its entry.
                    TabletPairSmartphoneSequentialScreen(
                        tabletUuid = tabletUuid,
                        clientNumber = clientNumber,
                        roomNumber = roomNumber,
                        modifier = modifier,
                        onExit = { selectedResidentWorkflowState.value = null },
                        onSmartphoneValidated = { smartphoneNumber ->
                            smartphoneUuidsState.value = smartphoneUuidsState.value +
                                (smartphoneNumber to generateUUID())
                            selectedResidentWorkflowState.value = null
                        }
                    )
                }
            }
        }

        else -> {
            // Retrying residents clears the stored list first, so the old residents are not shown
            // during the reload. Toggling the mode saves the inverse of the remembered default and
            // applies it to the current screen right away.
            TabletRoomIdleScreen(
                modifier = modifier,
                modeSwitchLabel = tabletDisplayModeSwitchLabel(
                    preferredShowActionsByDefault = showActionsByDefault
                ),
                roomContext = roomContext,
                isLoadingResidents = residentsState.isLoading,
                residentsError = residentsState.error,
                onRetryResidents = {
                    roomContextState.value = roomContextState.value.copy(residents = emptyList())
                    residentsState.retry()
                },
                notification = notification.value,
                onAddResident = { resident ->
                    roomContextState.value = roomContextState.value.addResident(resident)
                },
                onToggleResidentSleeping = { resident ->
                    roomContextState.value = roomContextState.value.toggleResidentSleeping(resident)
                },
                onHideActions = { showActionsState.value = false },
                onToggleVisibilityMode = {
                    TabletDisplayPreferences.setShowActionsByDefault(
                        context = context,
                        showActionsByDefault = !showActionsByDefault
                    )
                    showActionsState.value = !showActionsByDefault
                },
                onOpenResidentWorkflow = { workflow ->
                    selectedResidentWorkflowState.value = workflow

                }
            )
        }
    }

    // Confirming records the action with the current time. It also clears the active personnel
    // code and name, so the next action needs a new identification.
    actionConfirmationState.value?.let { confirmation ->
        TabletActionConfirmationDialog(
            state = confirmation,
            onConfirm = {
                confirmedActionState.value = TabletConfirmedAction(
                    actionId = confirmation.actionId,
                    actionTitle = confirmation.actionTitle,
                    personnelCode = confirmation.personnelCode,
                    residentId = confirmation.residentId,
                    confirmedAtMillis = System.currentTimeMillis(),
                    smartphoneReason = confirmation.smartphoneReason
                )
                activePersonnelCodeState.value = null
                activePersonnelNameState.value = null
            }
        )
    }

    // The code returned with the identity wins. The code from the prompt is used only when the
    // returned one is null.
    presenceBadgePromptState.value?.let { prompt ->
        TabletPresenceBadgePromptDialog(
            state = prompt,
            tabletUuid = tabletUuid,
            clientNumber = clientNumber,
            onIdentityConfirmed = { identity ->
                activePersonnelCodeState.value = identity.personnelCode ?: prompt.personnelCode
                activePersonnelNameState.value = identity.displayName
                showActionsState.value = true
                notification.value = TabletNotificationContent(
                    title = "Connexion réussie",
                    message = "Bienvenue ${identity.displayName}"
                )
            },
            onLoginFailure = { error, attempts, isPinTemporarilyBlocked ->
                showDetailedTabletLoginFeedback(
                    notification = notification,
                    error = error,
                    attempts = attempts,
                    isPinTemporarilyBlocked = isPinTemporarilyBlocked
                )
            }
        )
    }
}
