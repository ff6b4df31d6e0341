package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.runtime.MutableState
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft

/**
 * Binds the device id, resident and UI state holders, so a caller only passes the chosen label.
 * The transcribing and error states are handed to transcribe.
 */
class TranscribeCallback(
    private val smartphoneUuid: String,
    private val resident: Resident,
    private val isTranscribing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onDraftChange: ((TabletTechDraft) -> TabletTechDraft) -> Unit
): (String) -> Unit {
    override fun invoke(selectedLabel: String) {
        transcribe(smartphoneUuid, resident, isTranscribing, error, onDraftChange, selectedLabel)
    }
}
