/*
 * Shows a tablet's room screen and picks, from Compose state, which room or workflow view to draw.
 * The registration state drives two loaders: resident linking runs through a DisposableEffect and
 * room presences through a LaunchedEffect. Presences and residents are then combined into one
 * aggregated TabletRoomContext. Each change of that context rebuilds multi-personnel rules into
 * the shared TabletActionListViewModel. A non-null workflow shows one of three resident workflow
 * screens; otherwise the actions view or the idle view is shown. A notification and two
 * confirmation dialogs are layered on top, and private helpers swap the second dialog's state for
 * the NFC and personnel-code steps.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomContext
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationDialog
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletConfirmedAction
import com.zalrolin.healthcall.healthcall.ui.views.tablet.notifications.TabletNotification
import com.zalrolin.healthcall.healthcall.ui.views.tablet.notifications.TabletNotificationContent
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomNfcScan
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomPresencesState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomResidentsState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actage.TabletActageScreen
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions.TabletRoomActionsView
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.idle.TabletRoomIdleView
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare.TabletPlannedCareScreen
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech.TabletPlannedTechScreen
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Holds all screen state in remembered MutableStates, so every callback handed to child views
 * writes back into this composable. The data path is registration, then residents and presences,
 * then room context, then action rules.
 */
@Composable
fun TabletRoomScreen(
    roomName: String,
    registrationState: TabletRegistrationState,
    userRepository: UserRepository,
    residentLinkingRepository: ResidentLinkingRepository,
    smartphonePresenceRepository: SmartphonePresenceRepository,
    actionSetlogRepository: ActionSetlogRepository,
    multiPersonnelRulesBuilder: MultiPersonnelRulesBuilder,
    modifier: Modifier = Modifier,
) {
    // The context is used only as the remember key for the onReset callbacks below.
    val context = LocalContext.current
    // Stays null while no smartphone is present. It is replaced by an empty placeholder context at
    // render time, and a null value also makes the rules effect return early.
    val roomContextState = remember { mutableStateOf<TabletRoomContext?>(null) }
    val residentsState = remember { mutableStateOf(TabletRoomResidentsState()) }
    val presencesState = remember { mutableStateOf(TabletRoomPresencesState()) }
    // When this is non-null, the matching workflow screen replaces the whole room view. Setting it
    // back to null returns to the actions or idle view.
    val workflowState = remember { mutableStateOf<TabletResidentWorkflow?>(null) }
    // Fallback username, used only when no present collaborator has the workflow's personnel code.
    val usernameState = remember { mutableStateOf("") }
    // When this is null, no notification is drawn. Setting any content shows it at the top end of
    // the screen.
    val notificationState = remember { mutableStateOf<TabletNotificationContent?>(null) }
    // Remembered without keys, so the first instance is kept across recompositions and shared by
    // the rules effect and all views. getSession only packs its three arguments into a Session.
    val actionListState = remember {
        TabletActionListViewModel(
            actionSetlogRepository,
            getSession = { username, smartphoneUuid, personnelCode ->
                Session(
                    username = username,
                    deviceId = smartphoneUuid,
                    personnelCode = personnelCode,
                )
            },
        )
    }

    // Keyed on registrationState. Each change runs onDispose for the previous linking before this
    // block starts linking again.
    DisposableEffect(registrationState) {
        when (registrationState) {
            is TabletRegistrationState.Registered -> {
                // Marks loading before start, and copy keeps any residents already shown until the
                // first callback replaces them.
                residentsState.value = residentsState.value.copy(isLoading = true, error = null)
                // onResidents merges the list into the state and clears loading and error. onError
                // replaces the whole state, which drops the residents and falls back to a fixed
                // message when the throwable has none.
                residentLinkingRepository.start(
                    roomName = roomName,
                    onResidents = { residents ->
                        residentsState.value =
                            residentsState.value.copy(residents = residents, isLoading = false, error = null)
                    },
                    onError = { throwable ->
                        residentsState.value = TabletRoomResidentsState(
                            error = throwable.message ?: "Unable to load residents."
                        )
                    },
                )
            }

            else -> {
                // When the tablet is not registered, the state goes back to its defaults and no
                // linking is started.
                residentsState.value = TabletRoomResidentsState()
            }
        }

        // Runs when registrationState changes or the screen leaves composition, so each start call
        // is followed by a dispose call before the next one.
        onDispose {
            residentLinkingRepository.dispose()
        }
    }

    // Restarted on every registration change, which cancels the collect of the previous flow.
    LaunchedEffect(registrationState) {
        if (registrationState !is TabletRegistrationState.Registered) {
            // Presences are reset and the effect ends without observing anything.
            presencesState.value = TabletRoomPresencesState()
            return@LaunchedEffect
        }
        // copy keeps the previous presences visible while the flow is starting.
        presencesState.value = presencesState.value.copy(isLoading = true, error = null)
        // collect suspends for as long as this effect lives. A success builds a fresh state from
        // the new map; a failure keeps the last known presences, clears loading and records the
        // message or a fixed default.
        smartphonePresenceRepository.observeRoomPresences(roomName).collect { result ->
            presencesState.value = result.fold(
                onSuccess = {
                    TabletRoomPresencesState(presences = it, isLoading = false)
                },
                onFailure = { throwable ->
                    TabletRoomPresencesState(
                        presences = presencesState.value.presences,
                        isLoading = false,
                        error = throwable.message ?: "Unable to load room presences.",
                    )
                },
            )
        }
    }

    // Keyed on both collections, so a change in either one cancels any build in flight and starts
    // again.
    LaunchedEffect(presencesState.value.presences, residentsState.value.residents) {
        // The presence map is keyed by smartphone UUID, and one room context is built per key.
        val smartphoneUuids = presencesState.value.presences.keys
        // With no phones present, the room context becomes null, so the rules effect below also
        // does nothing.
        if (smartphoneUuids.isEmpty()) {
            roomContextState.value = null
            return@LaunchedEffect
        }
        // associateBy keeps the last resident when two share a personnel code.
        val scannedResidentsByPersonnelCode = residentsState.value.residents.associateBy { it.personnelCode }
        // coroutineScope runs one build per smartphone at the same time. awaitAll returns the
        // results in input order and fails if any build fails. For example, two phones give two
        // contexts, which aggregate merges into a single context for roomName.
        roomContextState.value = coroutineScope {
            smartphoneUuids.map { smartphoneUuid ->
                async { roomContextBuilder.build(smartphoneUuid, scannedResidentsByPersonnelCode) }
            }.awaitAll().aggregate(roomName)
        }
    }

    // Build multi-personnel rules whenever room context changes
    LaunchedEffect(roomContextState.value) {
        // A null context means no phone is present, so no rules are built.
        val room = roomContextState.value ?: return@LaunchedEffect
        // Only a Registered state carries a device, and without one the rules cannot be built.
        val device = when (val state = registrationState) {
            is TabletRegistrationState.Registered -> state.device
            else -> return@LaunchedEffect
        }
        // The collaborator count chooses the branch: one or none clears the rules, two or more
        // builds them.
        val collaborators = room.presentCollaborators

        if (collaborators.size > 1) {
            // 2+ collaborators: build rules and block actions until they load
            actionListState.startBuilding()
            // startBuilding runs before the suspending build, so actions stay blocked until
            // applyRules or markRulesError ends that phase.
            try {
                val rules = multiPersonnelRulesBuilder.build(
                    device = device,
                    roomId = roomName,
                    presentCollaborators = collaborators,
                )
                actionListState.applyRules(rules)
            } catch (e: Exception) {
                // A failed build leaves an error state instead of crashing the effect, using a
                // fixed message when the exception has none.
                actionListState.markRulesError(e.message ?: "Failed to load action rules.")
            }
        } else {
            // 0 or 1 collaborators: no multi-personnel rules needed
            actionListState.clearRules()
        }
    }

    // An unregistered tablet is never treated as locked, so the back action in the actions view
    // works.
    val isLocked = when (val state = registrationState) {
        is TabletRegistrationState.Registered -> state.isLocked
        else -> false
    }

    // An unregistered tablet counts as PRESENT, which makes requiresReason false.
    val internalPresenceStatus = when (val state = registrationState) {
        is TabletRegistrationState.Registered -> state.presenceStatus
        else -> TabletRegistrationPresenceStatus.PRESENT
    }
    // Any status other than PRESENT makes a reason possible in the actions view, which then also
    // checks the collaborator count and the reason already given.
    val requiresReason = internalPresenceStatus != TabletRegistrationPresenceStatus.PRESENT
    // False shows the idle view and true shows the actions view, but only while no workflow is
    // open.
    val showActionsState = remember { mutableStateOf(false) }
    // activeIndex and pendingAction are only reset here, through resetPendingAction.
    val activeIndex = remember { mutableIntStateOf(0) }
    val pendingAction = remember { mutableStateOf(false) }
    val reasonState = remember { mutableStateOf<String?>(null) }
    val labelsState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val confirmedActionState = remember { mutableStateOf<TabletConfirmedAction?>(null) }
    // Time of the last action click or NFC card. openNfcPicker keeps it strictly increasing.
    val actionTimestamp = remember { mutableLongStateOf(0L) }
    // The first dialog opens when a resident action is clicked. The second dialog holds the NFC
    // and personnel-code steps, and its presence also makes the NFC picker visible.
    val confirmationState = remember { mutableStateOf<TabletActionConfirmationState?>(null) }
    val secondConfirmationState = remember { mutableStateOf<TabletActionConfirmationState?>(null) }
    val nfcScanState = remember { mutableStateOf<TabletRoomNfcScan?>(null) }
    val title = stringResource(R.string.tablet_room_screen_title)
    val subtitle = stringResource(R.string.tablet_room_screen_subtitle)

    // Local function passed as a function reference to every view's onReset. It puts the pending
    // action back to index zero and not pending.
    fun resetPendingAction() {
        activeIndex.intValue = 0
        pendingAction.value = false
    }

    // Empty placeholder so the child views always get a non-null context that carries the room
    // name, even before any phone is seen.
    val currentRoomContext = roomContextState.value ?: TabletRoomContext(
        roomName = roomName,
        presentSmartphones = emptyList(),
        presentCollaborators = emptyList(),
        recognizedResidents = emptyList(),
        ambiguousRecognizedResidents = emptyList(),
        unrecognizedResidents = emptyList(),
        availableActions = emptyList(),
        recommendedCollaboratorPlanning = emptyList(),
        recommendedResidentPlanning = emptyList(),
    )
    // Values read once per composition. The workflow callbacks capture presences through their
    // remember keys.
    val residents = residentsState.value
    val presences = presencesState.value
    // In a Box, later children are drawn above earlier ones, so the notification and dialogs
    // declared after the main view sit on top of it.
    Box(
        modifier = modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The open workflow decides the main content, and only a null workflow falls through to
        // the actions or idle view.
        when (val workflow = workflowState.value) {
            is TabletResidentWorkflow.Actage -> TabletActageScreen(
                title = title,
                subtitle = subtitle,
                smartphoneUuid = workflow.context.smartphoneUuid,
                personnelCode = workflow.context.personnelCode,
                username = currentRoomContext.presentCollaborators.firstOrNull {
                    // Looks for the collaborator whose personnel code matches the workflow's and
                    // uses that username; without a match, the fallback username state is used.
                    it.personnelCode == workflow.context.personnelCode
                }?.username ?: usernameState.value,
                resident = workflow.context.resident,
                presentCollaborators = currentRoomContext.presentCollaborators,
                onBack = remember { { workflowState.value = null } },
                onRecordEntry = remember(workflow, actionListState, presences) {
                    {
                        // This branch reads the resident from the workflow it captured, which is
                        // one of its remember keys.
                        val resident = workflow.context.resident

                        if (resident != null) {
                            // The workflow is cleared before recording, so the room view comes
                            // back at once. Any later failure arrives through the error callback
                            // as a notification.
                            workflowState.value = null
                            // Participants are all presence values as they were when this lambda
                            // was last remembered, which is kept current by the presences key.
                            actionListState.recordEntry(
                                ActionRecordCommand(
                                    smartphoneUuid = workflow.context.smartphoneUuid,
                                    personnelCode = workflow.context.personnelCode,
                                    resident = resident,
                                    participants = presences.presences.values.toList(),
                                ) { error ->
                                    notificationState.value = error.toNotificationContent()
                                }
                            )
                        } else {
                            // With no resident, nothing is recorded and the workflow stays open
                            // behind the error notification.
                            notificationState.value = TabletNotificationContent(TabletNotificationType.Error, "Resident not found")
                        }
                    }
                },
                onShowError = remember(presences) {
                    {
                        // Leaves the workflow. If presences hold no error, the notification is set
                        // to null, which hides any notification already shown.
                        workflowState.value = null
                        notificationState.value = presences.error?.let {
                            TabletNotificationContent(TabletNotificationType.Error, it)
                        }
                    }
                },
                onReset = remember(context) { ::resetPendingAction },
                modifier = Modifier.fillMaxSize(),
            )
            is TabletResidentWorkflow.PlannedCare -> TabletPlannedCareScreen(
                title = title,
                subtitle = subtitle,
                smartphoneUuid = workflow.context.smartphoneUuid,
                personnelCode = workflow.context.personnelCode,
                username = currentRoomContext.presentCollaborators.firstOrNull {
                    // Same lookup as in the Actage branch: the matching collaborator's username,
                    // otherwise the fallback.
                    it.personnelCode == workflow.context.personnelCode
                }?.username ?: usernameState.value,
                resident = workflow.context.resident,
                presentCollaborators = currentRoomContext.presentCollaborators,
                onBack = remember { { workflowState.value = null } },
                onRecordEntry = remember(actionListState, presences) {
                    { actionTypeId: Int ->
                        val workflowContext = workflowState.value?.context
                        // Unlike the Actage branch, this reads workflowState when it is called,
                        // because the workflow is not one of the remember keys.
                        val resident = workflowContext?.resident

                        // Both the context and its resident must exist; otherwise nothing is
                        // recorded.
                        if (workflowContext != null && resident != null) {
                            workflowState.value = null
                            actionListState.recordEntry(
                                ActionRecordCommand(
                                    smartphoneUuid = workflowContext.smartphoneUuid,
                                    personnelCode = workflowContext.personnelCode,
                                    resident = resident,
                                    participants = presences.presences.values.toList(),
                                    actionTypeId = actionTypeId,
                                ) { error ->
                                    notificationState.value = error.toNotificationContent()
                                }
                            )
                        } else {
                            // With no resident, nothing is recorded and the workflow screen stays
                            // open behind the error notification.
                            notificationState.value = TabletNotificationContent(TabletNotificationType.Error, "Resident not found")
                        }
                    }
                },
                onShowError = remember(presences) {
                    {
                        // Same as the other workflows: the screen closes, and the notification
                        // shows the presence error or is cleared.
                        workflowState.value = null
                        notificationState.value = presences.error?.let {
                            TabletNotificationContent(TabletNotificationType.Error, it)
                        }
                    }
                },
                onReset = remember(context) { ::resetPendingAction },
                modifier = Modifier.fillMaxSize(),
            )
            is TabletResidentWorkflow.PlannedTech -> TabletPlannedTechScreen(
                title = title,
                subtitle = subtitle,
                smartphoneUuid = workflow.context.smartphoneUuid,
                personnelCode = workflow.context.personnelCode,
                username = currentRoomContext.presentCollaborators.firstOrNull {
                    // Same username lookup as in the other workflow branches.
                    it.personnelCode == workflow.context.personnelCode
                }?.username ?: usernameState.value,
                resident = workflow.context.resident,
                presentCollaborators = currentRoomContext.presentCollaborators,
                onBack = remember { { workflowState.value = null } },
                onRecordEntry = remember(actionListState, presences) {
                    { actionTypeId: Int ->
                        val workflowContext = workflowState.value?.context
                        // Reads workflowState when it is called, for the same reason as the
                        // PlannedCare branch.
                        val resident = workflowContext?.resident

                        // A missing context or resident leads to the error branch below.
                        if (workflowContext != null && resident != null) {
                            workflowState.value = null
                            actionListState.recordEntry(
                                ActionRecordCommand(
                                    smartphoneUuid = workflowContext.smartphoneUuid,
                                    personnelCode = workflowContext.personnelCode,
                                    resident = resident,
                                    participants = presences.presences.values.toList(),
                                    actionTypeId = actionTypeId,
                                ) { error ->
                                    notificationState.value = error.toNotificationContent()
                                }
                            )
                        } else {
                            // The workflow stays open and only a notification is shown.
                            notificationState.value = TabletNotificationContent(TabletNotificationType.Error, "Resident not found")
                        }
                    }
                },
                onShowError = remember(presences) {
                    {
                        // Closes the workflow and shows or clears the presence error notification.
                        workflowState.value = null
                        notificationState.value = presences.error?.let {
                            TabletNotificationContent(TabletNotificationType.Error, it)
                        }
                    }
                },
                onReset = remember(context) { ::resetPendingAction },
                modifier = Modifier.fillMaxSize(),
            )
            // With no workflow open, showActionsState chooses between the actions view and the
            // idle view.
            null -> {
                if (showActionsState.value) {
                    // All dialog and workflow state changes from the actions view come back
                    // through these callbacks. The view never receives the MutableStates
                    // themselves.
                    TabletRoomActionsView(
                        roomName = roomName,
                        title = title,
                        subtitle = subtitle,
                        roomContext = currentRoomContext,
                        onRoomContextChange = remember(roomContextState) {
                            { newContext: TabletRoomContext -> roomContextState.value = newContext }
                        },
                        updateResidentStatus = residents.updateResidentStatus,
                        actionListState = actionListState,
                        reason = reasonState.value,
                        periods = labelsState.value,
                        // A reason is asked for when several collaborators are present or none was given yet
                        isReasonRequired = requiresReason &&
                            (currentRoomContext.presentCollaborators.size > 1 || reasonState.value.isNullOrBlank()),
                        confirmedAction = confirmedActionState.value,
                        onConfirmedActionHandled = remember { { confirmedActionState.value = null } },
                        onResidentActionClick = remember {
                            { action: TabletActionAvailability, resident: Resident ->
                                actionTimestamp.longValue = System.currentTimeMillis()
                                // The click time is stored first, so a later NFC step can build a
                                // strictly newer timestamp from it.
                                confirmationState.value = TabletActionConfirmationState(action = action, resident = resident)
                            }
                        },
                        nfcPickerVisible = secondConfirmationState.value != null,
                        onNfcDetected = remember {
                            { action: TabletActionAvailability, resident: Resident ->
                                actionTimestamp.longValue = openNfcPicker(action, resident, secondConfirmationState, actionTimestamp.longValue, confirmationState.value)
                            }
                        },
                        onNfcCancel = remember { { secondConfirmationState.value = null } },
                        onNfcPersonnelCodeSelected = remember {
                            { personnelCode: String -> openTypedPersonnelCodeConfirmation(secondConfirmationState, personnelCode) }
                        },
                        nfcScan = nfcScanState.value,
                        onNfcScanDismiss = remember { { nfcScanState.value = null } },
                        onBack = remember(isLocked, showActionsState) {
                            { if (!isLocked) showActionsState.value = false }
                        },
                        onShowNotification = remember {
                            { content: TabletNotificationContent -> notificationState.value = content }
                        },
                        onClearReason = remember { { reasonState.value = null } },
                        onActageClick = remember {
                            { resident: Resident, smartphoneUuid: String, personnelCode: String ->
                                workflowState.value = TabletResidentWorkflow.Actage(
                                    TabletResidentWorkflowContext(
                                        resident = resident,
                                        smartphoneUuid = smartphoneUuid,
                                        personnelCode = personnelCode,
                                    )
                                )
                            }
                        },
                        onPlannedCareClick = remember {
                            { resident: Resident, smartphoneUuid: String, personnelCode: String ->
                                workflowState.value = TabletResidentWorkflow.PlannedCare(
                                    TabletResidentWorkflowContext(
                                        resident = resident,
                                        smartphoneUuid = smartphoneUuid,
                                        personnelCode = personnelCode,
                                    )
                                )
                            }
                        },
                        onPlannedTechClick = remember {
                            { resident: Resident, smartphoneUuid: String, personnelCode: String ->
                                workflowState.value = TabletResidentWorkflow.PlannedTech(
                                    TabletResidentWorkflowContext(
                                        resident = resident,
                                        smartphoneUuid = smartphoneUuid,
                                        personnelCode = personnelCode,
                                    )
                                )
                            }
                        },
                        onReset = remember(context) { ::resetPendingAction },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // The idle view only reads state. Its onActageClick flips showActionsState to
                    // true, which switches to the actions view on the next composition.
                    TabletRoomIdleView(
                        roomName = roomName,
                        roomContext = currentRoomContext,
                        actionListState = actionListState,
                        residentsLoading = residents.isLoading,
                        residentsError = residents.error,
                        presentCollaborators = currentRoomContext.presentCollaborators,
                        presencesLoading = presences.isLoading,
                        presencesError = presences.error,
                        modifier = Modifier.fillMaxSize(),
                        onActageClick = remember(showActionsState) {
                            { showActionsState.value = true }
                        },
                        onReset = remember(context) { ::resetPendingAction },
                    )
                }
            }
        }

        // Drawn only while there is content, at the top end below a 96 dp top offset.
        notificationState.value?.let { content ->
            TabletNotification(
                content = content,
                onDismiss = remember { { notificationState.value = null } },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 96.dp, end = 20.dp),
            )
        }

        // The first confirmation dialog, which can be dismissed by clearing its state.
        confirmationState.value?.let { state ->
            TabletActionConfirmationDialog(
                state = state,
                onDismiss = remember { { confirmationState.value = null } },
            )
        }
        // Declared after the first dialog, so when both are open this one is drawn on top.
        secondConfirmationState.value?.let { state ->
            TabletActionConfirmationDialog(
                state = state,
                onDismiss = remember {
                    {
                        // Clearing this state also sets nfcPickerVisible to false in the actions
                        // view.
                        secondConfirmationState.value = null
                    }
                },
            )
        }
    }
}

/**
 * Replaces the second dialog with a collaborator list for a personnel code that was typed or
 * picked, linked back to the dialog it replaces.
 */
@Suppress("LongParameterList", "CyclomaticComplexMethod")
private fun openTypedPersonnelCodeConfirmation(
    secondConfirmationState: MutableState<TabletActionConfirmationState?>,
    personnelCode: String,
) {
    // With no second dialog open there is nothing to extend, so the call does nothing.
    val state = secondConfirmationState.value ?: return
    // Only present actions of collaborator type become cards, and each card carries the chosen
    // personnel code.
    val actions = state.presentActions
        .filter { it.type == RoomAccessState.Present.CollaboratorType.COLLABORATOR }
        .map { CollaboratorActionCard(it, personnelCode) }
    // Callbacks and extra actions are copied over, previousState points back to the replaced
    // dialog, and the new dialog cannot be closed and asks for an NFC scan.
    secondConfirmationState.value = TabletActionConfirmationState(
        title = "Collaborateurs", canClose = false, resetScroll = true, actions = actions,
        collaboratorExtraActions = state.collaboratorExtraActions,
        residentExtraActions = state.residentExtraActions,
        secondActions = state.secondActions, onNfcCardSelected = state.onNfcCardSelected,
        onNfcPersonnelCodeSelected = state.onNfcPersonnelCodeSelected,
        secondNfcHandler = state.secondNfcHandler, generatedAction = state.generatedAction,
        previousState = state, requestNfcScan = true,
    )
}

/**
 * Opens the NFC step for an action and returns the timestamp the caller must store back into
 * actionTimestamp.
 */
@Suppress("LongParameterList")
private fun openNfcPicker(
    action: TabletActionAvailability,
    resident: Resident?,
    secondConfirmationState: MutableState<TabletActionConfirmationState?>,
    actionTimestamp: Long,
    firstConfirmation: TabletActionConfirmationState?,
): Long {
    // Until the second flow has a step, the NFC step opens from the first confirmation. With no
    // dialog open there is nothing to replace, so the caller gets its old timestamp back and
    // stores the same value.
    val state = secondConfirmationState.value ?: firstConfirmation ?: return actionTimestamp
    // A disabled action, or a two-person action when the dialog cannot generate second actions, is
    // ignored. The dialog is left as it is and the old timestamp comes back.
    val selected = action
        .takeUnless { action.isDisabled || (action.requiresTwoInvolvedPersons && !state.canGenerateSecondActions) }
        ?: return actionTimestamp
    // Keeps timestamps strictly increasing even when the clock has not moved. For example, with a
    // previous value of 1000, a clock reading of 1000 gives 1001 and a reading of 1005 gives 1005.
    val timestamp = System.currentTimeMillis().let { if (it > actionTimestamp) it else actionTimestamp + 1 }
    // Both branches give state itself, so the new dialog's previousState is the dialog it
    // replaces.
    val previous = state.takeIf { it.previousState != null } ?: state
    // The employee is the collaborator card whose presentEmployeeTimestamp equals the action id.
    // The other person is the first employee not on the active card, or else a Resident made from
    // the clicked resident's names.
    val card = buildMultiPersonnelAction(
        action = selected,
        employee = state.collaboratorActions.firstOrNull { it.presentEmployeeTimestamp == action.actionId }?.employee,
        otherEmployee = state.employees.firstOrNull { it.timestamp != state.activeCardTimestamp }
            ?: resident?.let { Resident(personnelCode = "", firstName = it.firstName, lastName = it.lastName) },
        employees = state.employees,
        activeCardTimestamp = state.activeCardTimestamp,
        isGeneratedAction = true,
        generatedAction = selected,
        timestamp = timestamp,
    )
    // Replaces the second dialog with the NFC step. Its onSecondActionClick forwards the original
    // action together with the chosen item, and the NFC handlers are carried over.
    secondConfirmationState.value = TabletActionConfirmationState(
        title = "NFC", message = "", canClose = false, secondActions = state.secondActions,
        employees = state.employees,
        onSecondActionClick = { state.onSecondActionClick(action, it) },
        generatedAction = card, previousState = previous, resetScroll = false, requestNfcScan = true,
        onNfcCardSelected = state.onNfcCardSelected,
        onNfcPersonnelCodeSelected = state.onNfcPersonnelCodeSelected,
        secondNfcHandler = state.secondNfcHandler, activeCardTimestamp = state.activeCardTimestamp,
    )
    // Returned only after the dialog was replaced, so each generated card gets its own newer
    // timestamp.
    return timestamp
}

/**
 * Passes its arguments straight into a CollaboratorActionCard, with the timestamp stored as
 * generatedActionTimestamp.
 */
private fun buildMultiPersonnelAction(
    action: TabletActionAvailability,
    employee: Collaborator?,
    otherEmployee: Resident?,
    employees: List<Resident>,
    activeCardTimestamp: Long? = null,
    isGeneratedAction: Boolean = false,
    generatedAction: TabletActionAvailability? = null,
    timestamp: Long,
): CollaboratorActionCard = CollaboratorActionCard(
    action = action, employee = employee, otherEmployee = otherEmployee, employees = employees,
    activeCardTimestamp = activeCardTimestamp, isGeneratedAction = isGeneratedAction,
    generatedAction = generatedAction, generatedActionTimestamp = timestamp,
)
