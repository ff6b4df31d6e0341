/*
 * Shows a room's actions in pages of eight and takes each tapped action through resident choice,
 * optional outside confirmation and a presence-badge check, then dispatches it by button id.
 * Depending on the id, the action goes to a navigation callback, a network request or a simulated
 * feedback message. Remembered Compose state holds the pending action, the selected resident and
 * one small state machine per request kind. Network callbacks write into that state, and
 * LaunchedEffects return each waiting state to Idle once the action list reports a completed
 * refresh. NFC presence scans come in through pendingNfcScan and are resolved over the network to
 * a collaborator. The result updates the room context through onRoomContextChanged and can resume
 * an action that was waiting for a badge.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomContext
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.ResidentStatus
import com.zalrolin.healthcall.healthcall.data.model.TabletCollaboratorResponse
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionListState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionPage
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionsEmpty
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionsError
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionsLoading
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletPageIndicators
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.LocalTabletBackupAlertActive
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletBottomBar
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletCallChoiceDialog
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletConfirmedAction
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletHeader
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletResidentPickerDialog
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.rememberTabletDateTime
import com.zalrolin.healthcall.healthcall.ui.views.tablet.notifications.TabletNotificationContent
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomNfcScan
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomVisualTone
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The caller owns roomContext, the confirmation flow and the badge prompt. This view never changes
 * them itself: it builds a copied context or a request and hands it to the matching callback. It
 * reads confirmedAction, presenceBadgePromptOpen and pendingNfcScan as inputs, and must call the
 * matching consume or prompt callbacks to acknowledge them.
 */
@Composable
fun TabletRoomActionsView(
    roomNumber: String,
    tabletUuid: String,
    clientNumber: String,
    roomContext: TabletRoomContext,
    onRoomContextChanged: (TabletRoomContext) -> Unit,
    onResidentStatusChanged: (String, ResidentStatus) -> Unit,
    actionsState: TabletActionListState,
    activePersonnelCode: String?,
    smartphoneUuidsByPersonnelCode: Map<String, String>,
    requireActionConfirmation: Boolean,
    confirmedAction: TabletConfirmedAction?,
    onConfirmedActionConsumed: () -> Unit,
    onActionConfirmationRequested: (TabletActionAvailability, Resident?) -> Unit,
    presenceBadgePromptOpen: Boolean,
    onPresenceBadgePromptRequested: (TabletActionAvailability, Resident?) -> Unit,
    onPresenceBadgePromptConsumed: () -> Unit,
    onPresenceBadgePromptFailed: (String) -> Unit,
    pendingNfcScan: TabletRoomNfcScan?,
    onNfcBadgeScanConsumed: () -> Unit,
    onRoomEmptied: () -> Unit,
    onNotification: (TabletNotificationContent) -> Unit,
    onLastCaregiverLeft: () -> Unit,
    onOpenPlannedCare: (Resident, String, String) -> Unit,
    onOpenPlannedTech: (Resident, String, String) -> Unit,
    onOpenActage: (Resident, String, String) -> Unit,
    onHealthcallLogoClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val actions = actionsState.actions
    // Keyed on the action list, so pages rebuild only when the list changes. For example, 19
    // actions give pages of 8, 8 and 3; an empty list gives no pages, and the empty view is shown
    // instead of the pager.
    val actionChunks = remember(actions) { actions.chunked(8) }
    // The page count lambda reads actionChunks each time it is called, so the pager follows the
    // chunk list after a reload.
    val pagerState = rememberPagerState(pageCount = { actionChunks.size })
    // Holds the action currently passing through the picker, confirmation or badge steps. Every
    // branch of executePendingAction clears it except the badge wait, which keeps it so the action
    // can resume after a scan.
    var pendingAction by remember { mutableStateOf<TabletActionAvailability?>(null) }
    var selectedResident by remember { mutableStateOf<Resident?>(null) }
    var showResidentPicker by remember { mutableStateOf(false) }
    var showBadgeDialog by remember { mutableStateOf(false) }
    // When non-null, this replaces the status line computed for the bottom bar. Each new request
    // branch resets it to null before sending.
    var actionFeedback by remember { mutableStateOf<String?>(null) }
    var phoneCallState by remember { mutableStateOf(PhoneCallState.Idle) }
    // Each pair is (type, extension), as parsed from the phone call response. It is shown only
    // when two or more usable options arrive.
    var phoneCallOptions by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var showPhoneCallChoice by remember { mutableStateOf(false) }
    var backupRequestState by remember { mutableStateOf(BackupRequestState.Idle) }
    // Stores the id returned by actionsState.requestRefresh(). The backup effect leaves
    // WaitingForActionRefresh once completedRefreshRequestId reaches this value. The handling and
    // absence id pairs below work the same way.
    var backupRefreshRequestId by remember { mutableLongStateOf(0L) }
    var handlingRequestState by remember { mutableStateOf(HandlingRequestState.Idle) }
    var handlingRefreshRequestId by remember { mutableLongStateOf(0L) }
    var absenceRequestState by remember { mutableStateOf(AbsenceRequestState.Idle) }
    var absenceRefreshRequestId by remember { mutableLongStateOf(0L) }
    // Holds the id of the light or door action in flight, or null when none is. Both actions share
    // this one slot, so a door command is dropped while a light command is pending, and the
    // reverse.
    var roomControlRequestActionId by remember { mutableStateOf<String?>(null) }
    // Records the sequence of the newest scan. resolveCollaborator drops any response whose scan
    // sequence differs from this value.
    var latestPresenceScanSequence by remember { mutableLongStateOf(0L) }
    // Network callbacks and effect bodies can run after later recompositions. Reading through
    // these updated states gives them the latest room context, pending action and dialog flag
    // rather than the values captured when the closure was built.
    val currentRoomContext by rememberUpdatedState(roomContext)
    val currentPendingAction by rememberUpdatedState(pendingAction)
    val isBadgeDialogOpen by rememberUpdatedState(showBadgeDialog)

    val tabletDateTime = rememberTabletDateTime()
    val context = LocalContext.current
    // Takes the count from the backup button in the current list. A missing button or a null count
    // gives 0.
    val activeBackupCount = actionsState.actions.firstOrNull { it.button.id == BACKUP_ACTION_ID }?.button?.count ?: 0
    // The alert counts as active when either the composition local is set or the button reports a
    // positive count.
    val isBackupRequestActive = LocalTabletBackupAlertActive.current || activeBackupCount > 0
    val isBackupRequestPending = backupRequestState != BackupRequestState.Idle
    val isPhoneCallLoading = phoneCallState == PhoneCallState.LoadingOptions
    // takeIf drops zero or negative counts, so a count of -1 gives 0 and the handling status text
    // stays hidden.
    val activeHandlingCount =
        actionsState.actions.firstOrNull { it.button.id == HANDLING_ACTION_ID }?.button?.count?.takeIf { it > 0 } ?: 0
    val isHandlingRequestPending = handlingRequestState != HandlingRequestState.Idle
    val isAbsenceRequestPending = absenceRequestState != AbsenceRequestState.Idle
    val isRoomControlRequestPending = roomControlRequestActionId != null

    // A type of "intercom", in any case, opens a cloudsip URI with ACTION_VIEW. Any other type
    // opens the dialer with a tel URI, which only prefills the number and does not place the call.
    fun launchPhoneCall(option: Pair<String, String>) {
        val (type, extension) = option
        try {
            context.startActivity(
                if (type.equals("intercom", ignoreCase = true)) {
                    Intent(Intent.ACTION_VIEW, Uri.parse("cloudsip://$extension"))
                } else {
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:$extension"))
                },
            )
        } catch (e: ActivityNotFoundException) {
            // No installed app can handle the URI. Any other exception while starting the activity
            // gets the generic message below.
            actionFeedback = "Aucune application ne peut ouvrir cette destination d’appel."
        } catch (e: Exception) {
            actionFeedback = "Impossible d’ouvrir l’application d’appel."
        }
    }

    // The defaults read roomContext and activePersonnelCode from the current composition. The
    // badge path passes updatedRoomContext, because the roomContext parameter stays stale until
    // the parent recomposes. The confirmation effect passes the confirmer's personnel code instead
    // of the active one.
    fun executePendingAction(
        actionRoomContext: TabletRoomContext = roomContext,
        personnelCode: String? = activePersonnelCode,
    ) {
        // With no pending action this is a no-op. This covers a dialog callback or effect that
        // fires after the action was already cleared.
        val availability = pendingAction ?: return

        // Actions that need a caregiver wait for a presence badge first.
        if (availability.requiresActor && actionRoomContext.presentCollaborators.isEmpty()) {
            // pendingAction is deliberately left set here. updateCollaboratorPresence reads it
            // through currentPendingAction and calls this method again once a presence scan
            // arrives.
            showBadgeDialog = true
            onPresenceBadgePromptRequested(availability, selectedResident)
            return
        }

        // Opening the planned-care screen needs three things: a personnel code, a resident, and a
        // non-blank phone UUID mapped to that code. Each missing piece sets its own feedback
        // message instead.
        if (availability.button.id == "roadmap") {
            if (!personnelCode.isNullOrBlank()) {
                val resident = selectedResident
                if (resident == null) {
                    actionFeedback = "Aucun résident n'est associé à cette chambre."
                } else if (!smartphoneUuidsByPersonnelCode[personnelCode].isNullOrBlank()) {
                    // The second map lookup returns the value just checked as non-blank, so
                    // requireNotNull does not throw here.
                    onOpenPlannedCare(
                        resident,
                        personnelCode,
                        requireNotNull(smartphoneUuidsByPersonnelCode[personnelCode]),
                    )
                } else {
                    actionFeedback =
                        "UUID du téléphone indisponible. Présentez à nouveau le téléphone du soignant."
                }
                pendingAction = null
                return
            }
            actionFeedback = "Identification du soignant indisponible."
            pendingAction = null
            return
        }

        // Uses the same checks as roadmap, but hands off to onOpenPlannedTech.
        if (availability.button.id == "maintenance") {
            if (!personnelCode.isNullOrBlank()) {
                val resident = selectedResident
                val smartphoneUuid = smartphoneUuidsByPersonnelCode[personnelCode]
                if (resident == null) {
                    actionFeedback = "Aucun résident n'est associé à cette chambre."
                } else if (!smartphoneUuid.isNullOrBlank()) {
                    onOpenPlannedTech(resident, personnelCode, smartphoneUuid)
                } else {
                    actionFeedback =
                        "UUID du téléphone indisponible. Présentez à nouveau le téléphone du soignant."
                }
            } else {
                actionFeedback = "Identification du soignant indisponible."
            }
            pendingAction = null
            return
        }

        // Uses the same checks again, with onOpenActage as the target.
        if (availability.button.id == "enactment") {
            if (!personnelCode.isNullOrBlank()) {
                val resident = selectedResident
                val smartphoneUuid = smartphoneUuidsByPersonnelCode[personnelCode]
                if (resident == null) {
                    actionFeedback = "Aucun résident n'est associé à cette chambre."
                } else if (!smartphoneUuid.isNullOrBlank()) {
                    onOpenActage(resident, personnelCode, smartphoneUuid)
                } else {
                    actionFeedback =
                        "UUID du téléphone indisponible. Présentez à nouveau le téléphone du soignant."
                }
            } else {
                actionFeedback = "Identification du soignant indisponible."
            }
            pendingAction = null
            return
        }

        // Toggles the resident between present and absent on the server, then waits for the action
        // list to refresh.
        if (availability.button.id == ABSENCE_ACTION_ID) {
            // A tap while the previous absence request is submitting or waiting for a refresh is
            // dropped with no feedback.
            if (isAbsenceRequestPending) {
                pendingAction = null
                return
            }
            if (!personnelCode.isNullOrBlank()) {
                val resident = selectedResident
                val smartphoneUuid = smartphoneUuidsByPersonnelCode[personnelCode]
                if (resident == null) {
                    actionFeedback = "Aucun résident n'est associé à cette chambre."
                } else if (!smartphoneUuid.isNullOrBlank()) {
                    // Captured before the request so the success callback flips the status seen at
                    // tap time: present becomes ABSENT, absent becomes PRESENT. The same flag
                    // chooses the notification wording.
                    val wasPresent = resident.isPresent
                    absenceRequestState = AbsenceRequestState.Submitting
                    actionFeedback = null
                    // The request sends the phone UUID, client number, resident id and the old
                    // presence flag.
                    GroovitApiClient.postSwitchAbsence(
                        smartphoneUuid,
                        clientNumber,
                        resident.id,
                        wasPresent,
                        { _ ->
                            val newStatus = if (wasPresent) ResidentStatus.ABSENT else ResidentStatus.PRESENT
                            onResidentStatusChanged(resident.id, newStatus)
                            // The state stays WaitingForActionRefresh, so the button remains busy,
                            // until the absence effect sees this refresh id completed.
                            absenceRefreshRequestId = actionsState.requestRefresh()
                            absenceRequestState = AbsenceRequestState.WaitingForActionRefresh
                            onNotification(
                                TabletNotificationContent(
                                    if (wasPresent) "Absence déclarée" else "Retour signalé",
                                    if (wasPresent) {
                                        "${resident.firstname} ${resident.lastname} est maintenant absent(e)."
                                    } else {
                                        "${resident.firstname} ${resident.lastname} est maintenant présent(e)."
                                    },
                                    resident.computedPhotoUrl,
                                ),
                            )
                        },
                        { _ ->
                            absenceRequestState = AbsenceRequestState.Idle
                            // Going back to Idle unblocks the button, so the user can retry right
                            // away.
                            actionFeedback = "Impossible de mettre à jour l'absence du résident. Réessayez."
                        },
                    )
                } else {
                    actionFeedback =
                        "UUID du téléphone indisponible. Présentez à nouveau le téléphone du soignant."
                }
            } else {
                actionFeedback = "Identification du soignant indisponible."
            }
            // Both fields are cleared at once, before any callback runs. The callbacks use the
            // captured resident and wasPresent instead.
            pendingAction = null
            selectedResident = null
            return
        }

        // This is the only network action here that needs no personnel code. The request goes out
        // even when no caregiver is identified.
        if (availability.button.id == PHONECALL_ACTION_ID) {
            phoneCallState = PhoneCallState.LoadingOptions
            actionFeedback = null
            // Uses the phone UUID for the personnel code when one is mapped and non-blank.
            // Otherwise it falls back to tabletUuid, for example when the code is null or its
            // mapped UUID is blank.
            val smartphoneUuid =
                personnelCode?.let { smartphoneUuidsByPersonnelCode[it] }?.takeIf { it.isNotBlank() } ?: tabletUuid
            // Sends an empty resident id when no resident was selected, which is the case with
            // zero or several residents and no picker.
            GroovitApiClient.postPhoneCall(
                smartphoneUuid,
                clientNumber,
                selectedResident?.id ?: "",
                roomNumber,
                { response ->
                    phoneCallState = PhoneCallState.Idle
                    // The response must be a JSON array of string-to-string maps. Entries missing
                    // a non-blank type or extension are dropped. For example, two entries where
                    // only the first has both keys yield one option, and that call starts
                    // directly.
                    runCatching {
                        GroovitApiClient.json
                            .decodeFromString(
                                ListSerializer(MapSerializer(String.serializer(), String.serializer())),
                                response,
                            ).mapNotNull { entry ->
                                val type = entry["type"]
                                val extension = entry["extension"]
                                if (!type.isNullOrBlank() && !extension.isNullOrBlank()) type to extension else null
                            }
                    }.onSuccess { options ->
                        when (options.size) {
                            // Either the array was empty or every entry was dropped by the filter.
                            0 -> actionFeedback = "Aucune destination d’appel n’est disponible."
                            // A single option launches without asking.
                            1 -> launchPhoneCall(options.single())
                            else -> {
                                // Two or more options open the choice dialog. The user's pick then
                                // goes to launchPhoneCall.
                                phoneCallOptions = options
                                showPhoneCallChoice = true
                            }
                        }
                    }.onFailure {
                        // Reached when the body is not a list of string maps, for example if a
                        // value is a number or nested object.
                        actionFeedback = "Les destinations d’appel reçues sont invalides."
                    }
                },
                { _ ->
                    phoneCallState = PhoneCallState.Idle
                    actionFeedback = "Impossible de récupérer les destinations d’appel. Réessayez."
                },
            )
            pendingAction = null
            selectedResident = null
            return
        }

        // Light and door follow one path and differ only in the endpoint and the message wording.
        if (availability.button.id == LIGHT_ACTION_ID || availability.button.id == DOOR_ACTION_ID) {
            if (isRoomControlRequestPending) {
                pendingAction = null
                return
            }
            if (!personnelCode.isNullOrBlank()) {
                val smartphoneUuid = smartphoneUuidsByPersonnelCode[personnelCode]
                if (!smartphoneUuid.isNullOrBlank()) {
                    val isLight = availability.button.id == LIGHT_ACTION_ID
                    // Setting this marks the tapped button busy and blocks both room-control
                    // buttons until a callback clears it.
                    roomControlRequestActionId = availability.button.id
                    actionFeedback = null
                    // A success triggers actionsState.retry() rather than a tracked refresh, so
                    // the busy state ends on the response itself, not on the reload.
                    val onSuccess: (String) -> Unit = { _ ->
                        roomControlRequestActionId = null
                        actionsState.retry()
                        onNotification(
                            TabletNotificationContent(
                                if (isLight) "Commande lumière envoyée" else "Commande porte envoyée",
                                if (isLight) {
                                    "La commande de lumière a été envoyée pour la chambre $roomNumber."
                                } else {
                                    "La commande de porte a été envoyée pour la chambre $roomNumber."
                                },
                                null,
                            ),
                        )
                    }
                    // An error frees the slot and shows a retry message; no notification is
                    // posted.
                    val onError: (String) -> Unit = { _ ->
                        roomControlRequestActionId = null
                        actionFeedback =
                            if (isLight) {
                                "Impossible d’envoyer la commande de lumière. Réessayez."
                            } else {
                                "Impossible d’envoyer la commande de porte. Réessayez."
                            }
                    }
                    // The same two callbacks serve both endpoints; isLight picks the request.
                    if (isLight) {
                        GroovitApiClient.postSwitchLight(smartphoneUuid, clientNumber, roomNumber, onSuccess, onError)
                    } else {
                        GroovitApiClient.postSwitchDoor(smartphoneUuid, clientNumber, roomNumber, onSuccess, onError)
                    }
                } else {
                    actionFeedback =
                        "UUID du téléphone indisponible. Présentez à nouveau le téléphone du soignant."
                }
            } else {
                actionFeedback = "Identification du soignant indisponible."
            }
            pendingAction = null
            selectedResident = null
            return
        }

        // Records that the caregiver has taken charge in this room, then waits for a refresh like
        // absence does.
        if (availability.button.id == HANDLING_ACTION_ID) {
            // Repeated taps during submission or while waiting for the refresh are ignored.
            if (isHandlingRequestPending) {
                pendingAction = null
                return
            }
            if (!personnelCode.isNullOrBlank()) {
                val smartphoneUuid = smartphoneUuidsByPersonnelCode[personnelCode]
                if (!smartphoneUuid.isNullOrBlank()) {
                    handlingRequestState = HandlingRequestState.Submitting
                    actionFeedback = null
                    // The personnel code itself is sent along with the phone UUID.
                    GroovitApiClient.postHandling(
                        smartphoneUuid,
                        clientNumber,
                        personnelCode,
                        roomNumber,
                        { _ ->
                            handlingRefreshRequestId = actionsState.requestRefresh()
                            // The handling button stays busy until the handling effect sees this
                            // refresh id completed.
                            handlingRequestState = HandlingRequestState.WaitingForActionRefresh
                            onNotification(
                                TabletNotificationContent(
                                    "Prise en charge enregistrée",
                                    "La prise en charge a été enregistrée pour la chambre $roomNumber.",
                                    null,
                                ),
                            )
                        },
                        { _ ->
                            handlingRequestState = HandlingRequestState.Idle
                            actionFeedback = "Impossible d’enregistrer la prise en charge. Réessayez."
                            // A failure both sets bottom-bar feedback and posts a notification.
                            onNotification(
                                TabletNotificationContent(
                                    "Prise en charge non enregistrée",
                                    "La prise en charge n’a pas pu être envoyée.",
                                    null,
                                ),
                            )
                        },
                    )
                } else {
                    actionFeedback =
                        "UUID du téléphone indisponible. Présentez à nouveau le téléphone du soignant."
                }
            } else {
                actionFeedback = "Identification du soignant indisponible."
            }
            pendingAction = null
            selectedResident = null
            return
        }

        // Asks for backup for this room. The request is blocked while one is in flight or already
        // active.
        if (availability.button.id == BACKUP_ACTION_ID) {
            // "Active" comes either from the composition local or a positive backup button count,
            // so a backup started elsewhere also blocks a new one.
            if (isBackupRequestPending || isBackupRequestActive) {
                pendingAction = null
                return
            }
            if (!personnelCode.isNullOrBlank()) {
                val smartphoneUuid = smartphoneUuidsByPersonnelCode[personnelCode]
                if (!smartphoneUuid.isNullOrBlank()) {
                    backupRequestState = BackupRequestState.Submitting
                    actionFeedback = null
                    GroovitApiClient.postNeedBackup(
                        smartphoneUuid,
                        clientNumber,
                        roomNumber,
                        { _ ->
                            backupRefreshRequestId = actionsState.requestRefresh()
                            // The backup effect can end this wait early if the alert becomes
                            // active before the refresh completes.
                            backupRequestState = BackupRequestState.WaitingForActionRefresh
                            onNotification(
                                TabletNotificationContent(
                                    "Renfort demandé",
                                    "La demande de renfort a été envoyée pour la chambre $roomNumber.",
                                    null,
                                ),
                            )
                        },
                        { _ ->
                            backupRequestState = BackupRequestState.Idle
                            // Returns to Idle on error so the request can be sent again.
                            actionFeedback = "Impossible d’envoyer la demande de renfort. Réessayez."
                            onNotification(
                                TabletNotificationContent(
                                    "Demande non envoyée",
                                    "La demande de renfort n’a pas pu être envoyée.",
                                    null,
                                ),
                            )
                        },
                    )
                } else {
                    actionFeedback =
                        "UUID du téléphone indisponible. Présentez à nouveau le téléphone du soignant."
                }
            } else {
                actionFeedback = "Identification du soignant indisponible."
            }
            pendingAction = null
            selectedResident = null
            return
        }

        // Any other button id sends no request; it only shows its label followed by the
        // simulated-action text.
        actionFeedback = "${availability.button.label} : action simulée"
        pendingAction = null
        selectedResident = null
    }

    // When confirmation is required, the action and resident go to the caller and pendingAction is
    // cleared. Execution then comes back through confirmedAction, which rebuilds both values from
    // the current list.
    fun executeOrRequestConfirmation() {
        val availability = pendingAction ?: return
        if (requireActionConfirmation) {
            onActionConfirmationRequested(availability, selectedResident)
            pendingAction = null
            return
        }
        executePendingAction()
    }

    // Entry point for a tap on a button in the pager.
    fun requestAction(availability: TabletActionAvailability) {
        // A disabled button shows its own message and leaves any pending action untouched.
        if (availability.button.disabled) {
            actionFeedback = availability.button.messageDisabled
            return
        }
        pendingAction = availability
        // The picker opens only for actions that need a resident when the room has two or more
        // residents.
        if (availability.requiresResident && roomContext.residents.size > 1) {
            showResidentPicker = true
            return
        }
        // singleOrNull gives the sole resident, or null when there are zero or several. For
        // example, an action that needs no resident in a room with two residents runs with null.
        selectedResident = roomContext.residents.singleOrNull()
        executeOrRequestConfirmation()
    }

    // Called from network callbacks. It therefore reads the room context, pending action and
    // dialog flag through the updated-state holders.
    fun updateCollaboratorPresence(collaborator: Collaborator, isPresent: Boolean) {
        val collaboratorId = collaborator.id
        // Without an id, presence cannot be matched, so only a notification is posted and the room
        // context stays as it is.
        if (collaboratorId.isNullOrBlank()) {
            onNotification(
                TabletNotificationContent(
                    "Présence à actualiser",
                    "Le profil du collaborateur ne contient pas d'identifiant. Réessayez le scan.",
                    null,
                ),
            )
            return
        }
        // Presence is matched by id, not by object equality.
        val alreadyPresent = currentRoomContext.presentCollaborators.any { it.id == collaboratorId }
        val updatedPresentCollaborators =
            when {
                // Adds only when absent and removes only when present. A repeated arrival or
                // departure scan keeps the list as it is, but the context is still reported and a
                // notification still posted.
                isPresent && !alreadyPresent -> currentRoomContext.presentCollaborators + collaborator
                !isPresent && alreadyPresent -> currentRoomContext.presentCollaborators.filter { it.id != collaboratorId }
                else -> currentRoomContext.presentCollaborators
            }
        // onRoomContextChanged receives this copy. The roomContext parameter keeps its old value
        // until the parent recomposes.
        val updatedRoomContext = currentRoomContext.copy(presentCollaborators = updatedPresentCollaborators)
        onRoomContextChanged(updatedRoomContext)
        onNotification(
            TabletNotificationContent(
                collaborator.username,
                if (isPresent) {
                    "${collaborator.fonction} · présent(e) dans la chambre"
                } else {
                    "${collaborator.fonction} · a quitté la chambre"
                },
                collaborator.urlPhoto,
            ),
        )
        // The last person leaving triggers both room-empty callbacks. The early return skips the
        // badge dialog handling, so an open dialog stays open.
        if (!isPresent && updatedRoomContext.presentCollaborators.isEmpty()) {
            onLastCaregiverLeft()
            onRoomEmptied()
            return
        }
        if (isBadgeDialogOpen) {
            if (isPresent) {
                // Read before the dialog closes, because closing triggers the parent flow that can
                // clear the pending action.
                val awaitingAction = currentPendingAction
                showBadgeDialog = false
                onPresenceBadgePromptConsumed()
                if (awaitingAction != null) {
                    // The fresh context is passed so the requiresActor check sees the caregiver
                    // just added. With the stale parameter, the list would still be empty and the
                    // badge dialog would reopen.
                    executePendingAction(actionRoomContext = updatedRoomContext)
                }
            } else {
                // A departure scan while the badge dialog is open reports a failure to the prompt,
                // and the dialog stays open.
                actionFeedback = "${collaborator.username} n'est plus présent dans la chambre"
                onPresenceBadgePromptFailed("${collaborator.username} n’est pas présent(e) dans la chambre.")
            }
        }
    }

    // Fetches the collaborator profile for the scanned personnel code using the tablet's own UUID.
    fun resolveCollaborator(scan: TabletRoomNfcScan) {
        GroovitTabletApiClient.getCollaborator(
            tabletUuid,
            clientNumber,
            scan.personnelCode,
            { response ->
                // Responses for a scan superseded by a newer one are ignored.
                if (scan.sequence == latestPresenceScanSequence) {
                    // Decodes the body, then maps it with toCollaborator. A failure at either step
                    // reaches onFailure.
                    runCatching {
                        GroovitApiClient.json
                            .decodeFromString(TabletCollaboratorResponse.serializer(), response)
                            .toCollaborator()
                    }.onSuccess { collaborator ->
                        updateCollaboratorPresence(collaborator, scan.isPresent)
                    }.onFailure {
                        // The prompt is told of the failure only while the badge dialog is open;
                        // the notification is posted either way.
                        if (isBadgeDialogOpen) {
                            onPresenceBadgePromptFailed("Le profil du collaborateur est invalide. Réessayez le scan.")
                        }
                        onNotification(
                            TabletNotificationContent(
                                "Présence à actualiser",
                                "Le profil du collaborateur est invalide. Réessayez le scan.",
                                null,
                            ),
                        )
                    }
                }
            },
            { _ ->
                if (scan.sequence == latestPresenceScanSequence) {
                    if (isBadgeDialogOpen) {
                        onPresenceBadgePromptFailed("Le profil du collaborateur est indisponible. Réessayez le scan.")
                    }
                    onNotification(
                        TabletNotificationContent(
                            "Présence à actualiser",
                            "Le profil du collaborateur est indisponible. Réessayez le scan.",
                            null,
                        ),
                    )
                }
            },
        )
    }

    // Ends the backup wait when the alert shows as active or the awaited refresh has completed.
    // For example, with requested id 5, a completed id of 4 keeps waiting, and 5 or more returns
    // to Idle.
    LaunchedEffect(backupRequestState, isBackupRequestActive, actionsState.completedRefreshRequestId) {
        if (
            backupRequestState == BackupRequestState.WaitingForActionRefresh &&
            (isBackupRequestActive || actionsState.completedRefreshRequestId >= backupRefreshRequestId)
        ) {
            backupRequestState = BackupRequestState.Idle
        }
    }

    // The same comparison for handling, with no active-alert shortcut.
    LaunchedEffect(handlingRequestState, actionsState.completedRefreshRequestId) {
        if (
            handlingRequestState == HandlingRequestState.WaitingForActionRefresh &&
            actionsState.completedRefreshRequestId >= handlingRefreshRequestId
        ) {
            handlingRequestState = HandlingRequestState.Idle
        }
    }

    // The same comparison for absence.
    LaunchedEffect(absenceRequestState, actionsState.completedRefreshRequestId) {
        if (
            absenceRequestState == AbsenceRequestState.WaitingForActionRefresh &&
            actionsState.completedRefreshRequestId >= absenceRefreshRequestId
        ) {
            absenceRequestState = AbsenceRequestState.Idle
        }
    }

    // Keyed on the sequence, so recompositions that carry the same scan do not resolve it twice.
    LaunchedEffect(pendingNfcScan?.sequence) {
        val presenceScan = pendingNfcScan ?: return@LaunchedEffect
        // Set before the request so any earlier request still in flight is ignored when it
        // answers.
        latestPresenceScanSequence = presenceScan.sequence
        resolveCollaborator(presenceScan)
        // The scan is acknowledged at once, without waiting for the network response.
        onNfcBadgeScanConsumed()
    }

    // Runs once per confirmation id. The action is looked up again in the current list because it
    // may have vanished while confirmation was pending. The personnel code comes from the
    // confirmation, not from activePersonnelCode. The confirmation is always consumed, even when
    // the action is gone. A confirmer who was not among the present staff changes the list's
    // codes, so the list reloads first: the lookup waits for that load.
    LaunchedEffect(confirmedAction?.id, actionsState.isLoading) {
        val requestedAction = confirmedAction ?: return@LaunchedEffect
        if (actionsState.isLoading) return@LaunchedEffect
        val availability = actionsState.actions.firstOrNull { it.button.id == requestedAction.actionId }
        // Uses the resident with the confirmed id when found. When there is no id, or the id no
        // longer matches, it falls back to the sole resident, or null.
        val resident = requestedAction.residentId
            ?.let { residentId -> roomContext.residents.firstOrNull { it.id == residentId } }
            ?: roomContext.residents.singleOrNull()

        if (availability == null) {
            actionFeedback = "L’action demandée n’est plus disponible."
        } else {
            pendingAction = availability
            selectedResident = resident
            executePendingAction(personnelCode = requestedAction.personnelCode)
        }
        onConfirmedActionConsumed()
    }

    // When the parent closes the badge prompt, for example on cancel, the local dialog flag and
    // the action waiting behind it are dropped too.
    LaunchedEffect(presenceBadgePromptOpen) {
        // The showBadgeDialog check keeps the initial run, with the prompt closed and no dialog
        // open, from clearing a pending action.
        if (!presenceBadgePromptOpen && showBadgeDialog) {
            showBadgeDialog = false
            pendingAction = null
        }
    }

    // Full-size container for the screen column. The dialogs are composed after it.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header shows the present collaborators from the parent's roomContext, so it
            // updates only after onRoomContextChanged has been applied.
            TabletHeader(
                roomNumber,
                roomContext.presentCollaborators,
                tabletDateTime,
                onHealthcallLogoClick,
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Loading takes priority over error, and error over an empty list. The pager is shown
            // only when there is at least one chunk.
            if (actionsState.isLoading) {
                TabletActionsLoading(modifier = Modifier.weight(1f))
            } else if (actionsState.error != null) {
                TabletActionsError(
                    requireNotNull(actionsState.error),
                    actionsState.retry,
                    modifier = Modifier.weight(1f),
                )
            } else if (actionChunks.isEmpty()) {
                TabletActionsEmpty(modifier = Modifier.weight(1f))
            } else {
                // Each page receives its chunk, whether at most one collaborator is present, the
                // active backup and handling ids, the set of ids with a request in flight, a fixed
                // set holding the handling id, and requestAction as the tap handler.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) { page ->
                    TabletActionPage(
                        actionChunks[page],
                        roomContext.presentCollaborators.size <= 1,
                        if (isBackupRequestActive) setOf(BACKUP_ACTION_ID) else emptySet(),
                        if (activeHandlingCount > 0) setOf(HANDLING_ACTION_ID) else emptySet(),
                        buildSet {
                            // Collects every action whose request is in flight: backup, handling,
                            // phone call, absence, and the light or door id held in the
                            // room-control slot.
                            if (isBackupRequestPending) add(BACKUP_ACTION_ID)
                            if (isHandlingRequestPending) add(HANDLING_ACTION_ID)
                            if (isPhoneCallLoading) add(PHONECALL_ACTION_ID)
                            if (isAbsenceRequestPending) add(ABSENCE_ACTION_ID)
                            roomControlRequestActionId?.let(::add)
                        },
                        setOf(HANDLING_ACTION_ID),
                        ::requestAction,
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))
                // Receives the page count and the current page index from the pager state.
                TabletPageIndicators(
                    actionChunks.size,
                    pagerState.currentPage,
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            // Explicit feedback wins over the status text. Without feedback, an active backup
            // comes first, then a positive handling count, else no text. The tone turns Critical
            // only while backup is active.
            TabletBottomBar(
                actionFeedback
                    ?: when {
                        isBackupRequestActive ->
                            "Demande de renfort en cours. Une nouvelle présence y mettra fin."

                        activeHandlingCount > 0 ->
                            "$activeHandlingCount prise(s) en charge enregistrée(s) dans cette chambre."

                        else -> null
                    },
                if (isBackupRequestActive) TabletRoomVisualTone.Critical else TabletRoomVisualTone.Normal,
            )
        }
    }

    // Choosing a resident continues to confirmation or execution. Dismissing drops the pending
    // action.
    if (showResidentPicker) {
        TabletResidentPickerDialog(
            roomContext.residents,
            { resident ->
                selectedResident = resident
                showResidentPicker = false
                executeOrRequestConfirmation()
            },
            {
                showResidentPicker = false
                pendingAction = null
            },
        )
    }

    // Either callback closes the dialog; only a choice starts a call.
    if (showPhoneCallChoice) {
        TabletCallChoiceDialog(
            phoneCallOptions,
            { type, extension ->
                showPhoneCallChoice = false
                launchPhoneCall(type to extension)
            },
            { showPhoneCallChoice = false },
        )
    }
}

/**
 * These ids are matched against button.id. The roadmap, maintenance and enactment ids appear as
 * inline literals in executePendingAction instead.
 */
private const val ABSENCE_ACTION_ID = "absence"
private const val PHONECALL_ACTION_ID = "phonecall"
private const val LIGHT_ACTION_ID = "light"
private const val DOOR_ACTION_ID = "door"
private const val BACKUP_ACTION_ID = "backup"
private const val HANDLING_ACTION_ID = "handling"

/**
 * Renders the preview content inside the theme, with false passed to HealthcallTheme.
 */
@Preview
@Composable
private fun TabletRoomActionsViewPreview() {
    HealthcallTheme(false) {
        TabletRoomActionsViewPreviewContent.room203Preview()
    }
}
