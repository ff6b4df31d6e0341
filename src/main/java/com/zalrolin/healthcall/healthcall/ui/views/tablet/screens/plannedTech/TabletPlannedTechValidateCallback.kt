package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.runtime.MutableState
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.data.model.TechInputType
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft

/**
 * Function object with no arguments that runs tabletPlannedTechValidationValidate with the values
 * captured at construction.
 */
internal class TabletPlannedTechValidateCallback(
    private val commentType: TechInputType?,
    private val draft: TabletTechDraft,
    private val photoType: TechInputType?,
    private val tabletUuid: String?,
    private val clientNumber: String,
    private val personnelCode: String,
    private val errorState: MutableState<String>,
    private val isSubmittingState: MutableState<Boolean>,
    private val onPresenceLost: () -> Unit,
    private val smartphoneUuid: String,
    private val tech: Tech,
    private val onValidated: () -> Unit
) : () -> Unit {
	/**
	 * Validation uses the draft reference captured at construction, not whatever the caller holds
	 * when this is invoked.
	 */
	override fun invoke(): Unit = tabletPlannedTechValidationValidate(
		commentType,
		draft,
		photoType,
		tabletUuid,
		clientNumber,
		personnelCode,
		errorState,
		isSubmittingState,
		onPresenceLost,
		smartphoneUuid,
		tech,
		onValidated
	)
}
