package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomContext
import com.zalrolin.healthcall.healthcall.data.model.ActionButtonItem
import com.zalrolin.healthcall.healthcall.data.model.TabletAuthorizationResponse
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient
import com.zalrolin.healthcall.healthcall.services.led.TabletLedFeedbackController
import com.zalrolin.healthcall.healthcall.services.nfc.HealthcallBadgeIdentity
import com.zalrolin.healthcall.healthcall.services.nfc.NfcBadgeReader
import com.zalrolin.healthcall.healthcall.ui.views.maintenance.MaintenanceAccess
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletActionConfirmationStatus
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletConfirmedAction
import com.zalrolin.healthcall.healthcall.ui.views.tablet.notifications.TabletNotificationContent
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomNfcScan
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomPresencesState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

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
    // All state changes run in this coroutine. If the scope is cancelled during either delay, none
    // of the later changes are applied.
    scope.launch {
        // Keep the verification state visible for at least 450 ms.
        val verificationDelay = (450L - (System.currentTimeMillis() - verificationStartedAtMillis))
            .coerceAtLeast(0L)
        // If 200 ms have passed since the scan started, this waits 250 ms more; past 450 ms the
        // wait is 0, so it never goes negative.
        delay(verificationDelay)
        isInProgress.value = false
        actionConfirmation.value = confirmation.copy(status = TabletActionConfirmationStatus.SUCCESS)
        // The success state stays on screen for 600 ms. During that time the confirmation can be
        // cleared or replaced, which is why it is checked again below.
        delay(600)
        // Only apply the result if the same request is still pending.
        val currentConfirmation = actionConfirmation.value ?: return@launch
        if (currentConfirmation.request.id != confirmation.request.id) return@launch
        activePersonnelCode.value = authorizedPersonnelCode
        // A null or blank name from the authorization falls back to the present collaborator with
        // the same personnel code. It stays null if no such collaborator is present.
        activePersonnelName.value = authorizedPersonnelName?.takeIf { it.isNotBlank() }
            ?: displayedRoomContext.presentCollaborators.firstOrNull { it.personnelCode == authorizedPersonnelCode }?.username
        confirmedAction.value = TabletConfirmedAction(
            requestId = confirmation.request.id,
            actionId = confirmation.request.actionId,
            residentId = confirmation.request.residentId,
            personnelCode = authorizedPersonnelCode,
        )
        // Clearing the confirmation ends the action flow, so the next badge scan takes the
        // presence path in onNfcBadgeDetected.
        actionConfirmation.value = null
    }
}

fun confirmActionWithBadgeAuthorization(
    identity: HealthcallBadgeIdentity,
    tenantKey: String,
    tenantSecret: String,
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
    // A response that cannot be decoded is treated like an unavailable service, not as a refusal.
    val authorization = runCatching {
        GroovitApiClient.json.decodeFromString<TabletAuthorizationResponse>(response)
    }.getOrElse {
        finishWithFailure(scope, verificationStartedAtMillis, confirmation, isInProgress, actionConfirmation, "La vérification des droits est indisponible. Réessayez le scan.")
        return
    }

    if (!authorization.authorized) {
        finishWithFailure(scope, verificationStartedAtMillis, confirmation, isInProgress, actionConfirmation, "Ce badge ne correspond à aucune personne présente dans la chambre.")
        return
    }

    // The smartphone UUID is recorded as soon as the badge is authorized, even if the action check
    // below later fails. A later UUID for the same personnel code replaces the earlier one.
    identity.smartphoneUuid?.let { uuid ->
        smartphoneUuids.value = smartphoneUuids.value + (personnelCode to uuid)
    }

    // Authorization only establishes who scanned. Permission for this action comes from the
    // resident's button list for that personnel code.
    GroovitTabletApiClient.getButtonList(
        tenantKey = tenantKey,
        tenantSecret = tenantSecret,
        personnelCode = personnelCode,
        residentId = confirmation.request.residentId,
        onSuccess = { buttonListResponse ->
            val buttons = runCatching {
                GroovitApiClient.json.decodeFromString<List<ActionButtonItem>>(buttonListResponse)
            }.getOrElse {
                finishWithFailure(scope, verificationStartedAtMillis, confirmation, isInProgress, actionConfirmation, "La vérification des droits est indisponible. Réessayez le scan.")
                return@getButtonList
            }
            val isAuthorizedForAction = buttons.any { button ->
                button.id == confirmation.request.actionId && !button.disabled
            }
            if (isAuthorizedForAction) {
                // Success requires a button with the requested action id that is not disabled. A
                // missing or disabled button gives the "not authorized" failure.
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
 * Every error ends with the same user-facing message, whatever the reason.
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

private fun onNfcBadgeDetected(
    actionConfirmation: MutableState<TabletActionConfirmationState?>,
    tenantKey: String,
    tenantSecret: String,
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
    notificationTimestamp: MutableLongState,
    ledFeedbackController: TabletLedFeedbackController,
    residentWorkflow: MutableState<TabletResidentWorkflow?>,
    presenceFlag: MutableState<Boolean>,
    nfcScan: MutableState<TabletRoomNfcScan?>,
    nfcScanFlag: MutableState<Boolean>,
    badgeUid: String,
) {
    // A pending action confirmation takes priority. The return keeps the same badge from also
    // being handled as a presence scan.
    val confirmation = actionConfirmation.value
    if (confirmation != null) {
        confirmActionWithBadge(
            tenantKey,
            tenantSecret,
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
        return
    }

    // The same handler is used in both branches. Only the pending-confirmation case passes the
    // extra true argument.
    if (presenceConfirmation.value != null) {
        onPresenceBadgeDetected(
            tenantKey,
            tenantSecret,
            presenceInProgress,
            presenceCode,
            presenceTimestamp,
            presenceConfirmation,
            displayedRoomContext,
            presences,
            notification,
            notificationTimestamp,
            smartphoneUuids,
            ledFeedbackController,
            residentWorkflow,
            activePersonnelCode,
            activePersonnelName,
            presenceFlag,
            nfcScan,
            nfcScanFlag,
            badgeUid,
            true,
        )
    } else {
        onPresenceBadgeDetected(
            tenantKey,
            tenantSecret,
            presenceInProgress,
            presenceCode,
            presenceTimestamp,
            presenceConfirmation,
            displayedRoomContext,
            presences,
            notification,
            notificationTimestamp,
            smartphoneUuids,
            ledFeedbackController,
            residentWorkflow,
            activePersonnelCode,
            activePersonnelName,
            presenceFlag,
            nfcScan,
            nfcScanFlag,
            badgeUid,
        )
    }
}

fun onHealthcallLogoClick(
    context: Context,
    tapCount: MutableIntState,
    isMaintenanceSurfaceRequested: MutableState<Boolean>,
) {
    tapCount.intValue = tapCount.intValue + 1
    // Five taps on the logo request maintenance access.
    if (tapCount.intValue == 5) {
        // The count is reset before requesting access, so the next five taps start a new request.
        // The maintenance flag is set only from the callback given to request.
        tapCount.intValue = 0
        MaintenanceAccess.request(context) {
            isMaintenanceSurfaceRequested.value = true
        }
    }
}

// ── NFC lifecycle hook ────────────────────────────────────────────────────────

@Composable
private fun observeNfcLifecycle(nfcReader: NfcBadgeReader?) {
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // A new lifecycle owner or reader disposes this effect, which removes the old observer and
    // stops the old reader before a new one is attached.
    DisposableEffect(lifecycleOwner, nfcReader) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> nfcReader?.start()
                Lifecycle.Event.ON_PAUSE  -> nfcReader?.stop()
                else                      -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Reading starts right away instead of waiting for the next ON_RESUME. A null reader makes
        // every start and stop here a no-op.
        nfcReader?.start()

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Stopping on dispose keeps the reader from running after this composable leaves, even
            // without an ON_PAUSE.
            nfcReader?.stop()
        }
    }
}
