package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomContext
import com.zalrolin.healthcall.healthcall.data.model.TabletLoginResponse
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient
import com.zalrolin.healthcall.healthcall.services.led.TabletLedFeedbackController
import com.zalrolin.healthcall.healthcall.services.nfc.HealthcallNfcBadgePayload
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationStatus
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletConfirmedAction
import com.zalrolin.healthcall.healthcall.ui.views.tablet.notifications.TabletNotificationContent
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomNfcScan
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomPresencesState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun flashPresenceColor(ledController: TabletLedFeedbackController, isPresent: Boolean) {
    // Presence feedback is shown on the LEDs for 5000 ms.
    ledController.showPresenceFeedback(isPresent, 5000L)
}

private fun onPresenceBadgeDetected(
    tabletId: String,
    roomId: String,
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
    workflowClosed: MutableState<Boolean>,
    nfcScan: MutableState<TabletRoomNfcScan?>,
    presenceUpdated: MutableState<Boolean>,
    payload: String,
    fromActionConfirmation: Boolean = false,
) {
    val scannedAtMillis = System.currentTimeMillis()
    // Only one presence login runs at a time. A badge read while a login is in flight is dropped,
    // not queued, so it must be scanned again after the reply arrives.
    if (isPresenceLoginInProgress.value) return
    // Ignore the same badge read again within 3 seconds
    if (payload == lastBadgePayload.value && scannedAtMillis - lastBadgeScanAtMillis.longValue < 3000L) return
    // A payload that yields no identity is ignored silently, with no notification and no state
    // change.
    val identity = HealthcallNfcBadgePayload.identity(payload) ?: return
    val personnelCode = identity.personnelCode
    // The `?.copy` leaves the state null if no confirmation is showing. The same applies to the
    // FAILURE updates below.
    if (fromActionConfirmation) {
        actionConfirmation.value = actionConfirmation.value?.copy(
            status = TabletActionConfirmationStatus.VERIFYING,
            message = null
        )
    }
    isPresenceLoginInProgress.value = true
    GroovitTabletApiClient.login(
        tabletId,
        roomId,
        personnelCode,
        { response ->
            isPresenceLoginInProgress.value = false
            // Only the decoding is guarded. A malformed body lands in onFailure below, after the
            // in-progress flag has already been cleared.
            runCatching {
                GroovitApiClient.json.decodeFromString(TabletLoginResponse.serializer(), response)
            }.onSuccess { login ->
                if (!login.success) {
                    if (fromActionConfirmation) {
                        actionConfirmation.value = actionConfirmation.value?.copy(
                            status = TabletActionConfirmationStatus.FAILURE,
                            message = "Ce badge ne permet pas l’identification. Réessayez le scan."
                        )
                    }
                    notification.value = TabletNotificationContent(
                        "Identification refusée",
                        "Le soignant n'a pas pu être identifié.",
                        null
                    )
                } else {
                    // The anti-repeat marker is set only after a successful login, so a refused or
                    // failed badge can be scanned again at once without the 3-second wait.
                    lastBadgePayload.value = payload
                    lastBadgeScanAtMillis.longValue = scannedAtMillis
                    // Each accepted scan gets a new count, which is passed into TabletRoomNfcScan
                    // below. Two identical scans by the same person still produce different
                    // values.
                    nfcScanCount.longValue = nfcScanCount.longValue + 1L
                    // Keyed by personnel code, so a later scan with a different smartphone UUID
                    // replaces the earlier one.
                    identity.smartphoneUuid?.let { smartphoneUuid ->
                        smartphoneUuids.value = smartphoneUuids.value + (personnelCode to smartphoneUuid)
                    }
                    flashPresenceColor(ledController, login.isPresent)
                    val workflow = residentWorkflow.value
                    // The person leaving is the one who opened the current workflow
                    val closesOwnWorkflow = !login.isPresent && workflow?.context?.personnelCode == personnelCode
                    // An arrival makes the scanner the active person. A departure clears the
                    // active person only if it was this scanner, otherwise the current one is
                    // kept.
                    activePersonnelCode.value = when {
                        login.isPresent -> personnelCode
                        activePersonnelCode.value == personnelCode -> null
                        else -> activePersonnelCode.value
                    }
                    // This stays null if the arriving person is not yet in presentCollaborators,
                    // because the list is refreshed only at the end. On departure the name is
                    // cleared only when no active person remains.
                    if (login.isPresent) {
                        activeUsername.value = roomContext.presentCollaborators
                            .firstOrNull { it.personnelCode == personnelCode }?.username
                    } else if (activePersonnelCode.value == null) {
                        activeUsername.value = null
                    }
                    if (!login.isPresent && workflow != null) {
                        // The lookup happens before presencesState.refresh(), so the leaving
                        // person is still found for the name and photo.
                        val collaborator = roomContext.presentCollaborators
                            .firstOrNull { it.personnelCode == personnelCode }
                        if (closesOwnWorkflow) {
                            residentWorkflow.value = null
                            workflowClosed.value = true
                            // Exhaustive `when` with no else branch. A new workflow type will not
                            // compile until it gets a label here.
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
                            val message = collaborator?.username?.let { "$it a quitté la chambre." }
                                ?: "Un collaborateur a quitté la chambre."
                            notification.value = TabletNotificationContent(
                                "Départ enregistré",
                                message,
                                collaborator?.urlPhoto
                            )
                        }
                    }
                    // The scan is published only when no workflow was open before this scan. A
                    // scan that closes a workflow also publishes nothing.
                    nfcScan.value = if (workflow != null) {
                        null
                    } else {
                        TabletRoomNfcScan(nfcScanCount.longValue, personnelCode, login.isPresent)
                    }
                    // Runs after the local state is updated, so a failure inside the refresh does
                    // not undo the presence change.
                    presencesState.refresh()
                    presenceUpdated.value = true
                }
            }.onFailure { e ->
                if (fromActionConfirmation) {
                    actionConfirmation.value = actionConfirmation.value?.copy(
                        status = TabletActionConfirmationStatus.FAILURE,
                        message = "L’identification est indisponible. Réessayez le scan."
                    )
                }
                notification.value = TabletNotificationContent(
                    "Identification indisponible",
                    "Réponse de connexion invalide : ${e.message}",
                    null
                )
            }
        },
        { error ->
            isPresenceLoginInProgress.value = false
            if (fromActionConfirmation) {
                actionConfirmation.value = actionConfirmation.value?.copy(
                    status = TabletActionConfirmationStatus.FAILURE,
                    message = "L’identification est indisponible. Réessayez le scan."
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

private fun confirmActionWithBadge(
    tabletId: String,
    roomId: String,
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
    // The check uses the status of the passed confirmation. Scans during verification or after
    // success are ignored, and the flag also blocks a second scan before the new status is
    // rendered.
    if (isActionConfirmationInProgress.value ||
        confirmation.status == TabletActionConfirmationStatus.VERIFYING ||
        confirmation.status == TabletActionConfirmationStatus.SUCCESS
    ) return
    val verificationStartedAtMillis = System.currentTimeMillis()
    isActionConfirmationInProgress.value = true
    actionConfirmation.value = confirmation.copy(status = TabletActionConfirmationStatus.VERIFYING)

    // Keeps the "verifying" state visible for at least 450 ms before showing the failure
    fun finishWithFailure(message: String) {
        scope.launch {
            // The wait is 450 ms minus the time already spent, never negative. For example, a
            // failure after 120 ms waits 330 ms, and one after 600 ms waits 0.
            delay((450L - (System.currentTimeMillis() - verificationStartedAtMillis)).coerceAtLeast(0L))
            isActionConfirmationInProgress.value = false
            actionConfirmation.value = confirmation.copy(
                status = TabletActionConfirmationStatus.FAILURE,
                message = message
            )
        }
    }

    val identity = HealthcallNfcBadgePayload.identity(payload)
    if (identity == null) {
        // An unrecognised badge also goes through the delayed failure, so the verifying state is
        // still shown briefly.
        finishWithFailure("Ce badge n’est pas reconnu.")
        return
    }
    val personnelCode = identity.personnelCode
    // The response body is not read: any success callback counts as authorisation. Success is
    // shown at once, without the 450 ms minimum.
    GroovitTabletApiClient.authorize(
        tabletId,
        roomId,
        personnelCode,
        { _ ->
            identity.smartphoneUuid?.let { smartphoneUuid ->
                smartphoneUuids.value = smartphoneUuids.value + (personnelCode to smartphoneUuid)
            }
            // The confirming badge becomes the active person even without a prior presence scan.
            activePersonnelCode.value = personnelCode
            activeUsername.value = roomContext.presentCollaborators
                .firstOrNull { it.personnelCode == personnelCode }?.username
            isActionConfirmationInProgress.value = false
            // This is copied from the argument, so any message carried by the original
            // confirmation is kept alongside SUCCESS.
            actionConfirmation.value = confirmation.copy(status = TabletActionConfirmationStatus.SUCCESS)
            confirmedAction.value = confirmation.action
        },
        { error ->
            finishWithFailure(error)
        }
    )
}

@Composable
private fun CheckingPersonnelAccessModal(
    active: Boolean,
    person: TabletRoomCollaborator?,
    dismiss: () -> Unit,
    onBack: (() -> Unit?)?,
    subtitle: String = "Votre présence est validée.",
    onCancel: (() -> Unit?)? = null
) {
    val progress = rememberInfiniteTransition("carre-loading-progress")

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
            // The cancel button appears only when onCancel is given.
            onCancel?.let { CancelButton(onCancel = it,) }
        }
    }
}

@Composable
private fun ConfirmActionOverlay(
    active: Boolean,
    confirmationState: TabletActionConfirmationState?,
    verifyBadge: () -> Unit?,
    cancel: () -> Unit?
) {
    // Dismissing the overlay runs the same cancel as the cancel button.
    TerminalOverlay(active = active, dismissible = true, onRequestDismiss = cancel) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Nothing but the overlay itself is drawn while there is no confirmation state.
            if (confirmationState != null) {
                Text(
                    text = "Validation d'action",
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = confirmationState.action.operationLabel,
                    color = Color(0xFFA5F3FC),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 10.dp),
                )

                // The else branch covers both the verifying state and waiting for the badge.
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
                        confirmationState.message?.let { message ->
                            Text(
                                text = message, color = Color(0xFFCBD5E1), fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(top = 14.dp),
                            )
                        }
                        // After a failure the only button starts a new badge verification.
                        // Cancelling is still possible by dismissing the overlay.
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
