package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.runtime.MutableState
import com.zalrolin.healthcall.healthcall.data.model.ActageInputType
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.TabletCareDraft

// Callback that forwards the captured screen state to the planned-care validation routine.
internal class TabletPlannedCareValidateHandler(
    private val photoType: ActageInputType,
    private val draft: TabletCareDraft,
    private val tabletUuid: String,
    private val clientNumber: String,
    private val personnelCode: String,
    private val actionError: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>,
    private val onPresenceLost: () -> Unit,
    private val smartphoneUuid: String,
    private val care: Care,
    private val onValidated: () -> Unit
) : () -> Unit {
    /**
     * Every call sends the draft captured when this handler was built. After any draft edit, build
     * a new handler, or the old draft is submitted.
     */
    override fun invoke() {
        // actionError and isSubmitting pass as shared holders, so writes made by the routine reach
        // whoever reads them.
        tabletPlannedCareValidationValidateCare(
            photoType = photoType,
            draft = draft,
            tabletUuid = tabletUuid,
            clientNumber = clientNumber,
            personnelCode = personnelCode,
            actionError = actionError,
            isSubmitting = isSubmitting,
            onPresenceLost = onPresenceLost,
            smartphoneUuid = smartphoneUuid,
            care = care,
            onValidated = onValidated
        )
    }
}
