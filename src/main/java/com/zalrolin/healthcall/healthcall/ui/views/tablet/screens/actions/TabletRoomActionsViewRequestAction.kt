/*
 * Adapts a room action request into a plain callback that takes only a TabletActionAvailability.
 * The class captures every Compose state holder, callback, flag and identifier once at
 * construction. Each call passes all of them, plus the chosen availability, to requestAction. The
 * MutableState and MutableLongState fields are shared holders, so whatever requestAction writes
 * through them is visible to anything reading the same holders. The Boolean and String fields are
 * fixed values, so a new instance is needed before changed pending flags or codes can take effect.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomContext
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.ResidentStatus
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionListState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.notifications.TabletNotificationContent

/**
 * Being private, the class is visible only in this file. Implementing (TabletActionAvailability)
 * -> Unit lets an instance be passed wherever a function of that type is expected. The nullable
 * callbacks stay nullable here, and any null checks are left to requestAction.
 */
private class TabletRoomActionsViewRequestAction(
    private val roomContext: TabletRoomContext,
    private val actionFeedback: MutableState<String?>,
    private val pendingAction: MutableState<TabletActionAvailability?>,
    private val showResidentPicker: MutableState<Boolean>,
    private val selectedResident: MutableState<Resident?>,
    private val requiresActionConfirmation: Boolean,
    private val onActionConfirmationRequested: ((TabletActionAvailability, Resident?) -> Unit)?,
    private val activePersonnelCode: String,
    private val onPresenceBadgePromptRequested: ((TabletActionAvailability, Resident?) -> Unit)?,
    private val smartphoneUuidsByPersonnelCode: Map<String, String>,
    private val onOpenPlannedCare: ((Resident?, String, String) -> Unit)?,
    private val onOpenPlannedTech: ((Resident?, String, String) -> Unit)?,
    private val onOpenActage: ((Resident?, String, String) -> Unit)?,
    private val isAbsenceRequestPending: Boolean,
    private val clientNumber: String,
    private val tabletUuid: String,
    private val roomNumber: String,
    private val isRoomControlRequestPending: Boolean,
    private val isHandlingRequestPending: Boolean,
    private val isBackupRequestPending: Boolean,
    private val isBackupRequestActive: Boolean,
    private val showBadgeDialog: MutableState<Boolean>,
    private val absenceRequestState: MutableState<AbsenceRequestState?>,
    private val onResidentStatusChanged: ((String, ResidentStatus) -> Unit)?,
    private val actionsState: TabletActionListState,
    private val onNotification: (TabletNotificationContent) -> Unit,
    private val absenceRefreshRequestId: MutableLongState,
    private val phoneCallState: MutableState<PhoneCallState?>,
    private val context: Context,
    private val phoneCallOptions: MutableState<List<Pair<String, String>>>,
    private val showPhoneCallChoice: MutableState<Boolean>,
    private val roomControlRequestActionId: MutableState<String?>,
    private val handlingRequestState: MutableState<HandlingRequestState?>,
    private val handlingRefreshRequestId: MutableLongState,
    private val backupRequestState: MutableState<BackupRequestState?>,
    private val backupRefreshRequestId: MutableLongState,
) : (TabletActionAvailability) -> Unit {
    // Every field is forwarded by name. This matters because requestAction takes six Boolean flags
    // (requiresActionConfirmation and the five pending/active flags) and four Strings
    // (activePersonnelCode, clientNumber, tabletUuid, roomNumber), and with positional arguments a
    // reorder would silently swap same-typed values. The expression body overrides a
    // Unit-returning invoke, so requestAction must itself return Unit.
    override fun invoke(availability: TabletActionAvailability) = requestAction(
        roomContext = roomContext,
        actionFeedback = actionFeedback,
        pendingAction = pendingAction,
        showResidentPicker = showResidentPicker,
        selectedResident = selectedResident,
        requiresActionConfirmation = requiresActionConfirmation,
        onActionConfirmationRequested = onActionConfirmationRequested,
        activePersonnelCode = activePersonnelCode,
        onPresenceBadgePromptRequested = onPresenceBadgePromptRequested,
        smartphoneUuidsByPersonnelCode = smartphoneUuidsByPersonnelCode,
        onOpenPlannedCare = onOpenPlannedCare,
        onOpenPlannedTech = onOpenPlannedTech,
        onOpenActage = onOpenActage,
        isAbsenceRequestPending = isAbsenceRequestPending,
        clientNumber = clientNumber,
        tabletUuid = tabletUuid,
        roomNumber = roomNumber,
        isRoomControlRequestPending = isRoomControlRequestPending,
        isHandlingRequestPending = isHandlingRequestPending,
        isBackupRequestPending = isBackupRequestPending,
        isBackupRequestActive = isBackupRequestActive,
        showBadgeDialog = showBadgeDialog,
        absenceRequestState = absenceRequestState,
        onResidentStatusChanged = onResidentStatusChanged,
        actionsState = actionsState,
        onNotification = onNotification,
        absenceRefreshRequestId = absenceRefreshRequestId,
        phoneCallState = phoneCallState,
        context = context,
        phoneCallOptions = phoneCallOptions,
        showPhoneCallChoice = showPhoneCallChoice,
        roomControlRequestActionId = roomControlRequestActionId,
        handlingRequestState = handlingRequestState,
        handlingRefreshRequestId = handlingRefreshRequestId,
        backupRequestState = backupRequestState,
        backupRefreshRequestId = backupRefreshRequestId,
        availability = availability,
    )
}
