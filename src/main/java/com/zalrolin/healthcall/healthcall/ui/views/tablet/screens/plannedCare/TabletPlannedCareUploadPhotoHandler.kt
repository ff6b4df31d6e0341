package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.runtime.MutableState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.TabletCareDraft
import java.io.File

// Callback that forwards a picked photo file to the planned-care upload routine.
internal class TabletPlannedCareUploadPhotoHandler(
    private val smartphoneUuid: String,
    private val isUploadingPhoto: MutableState<Boolean>,
    private val actionError: MutableState<String>,
    private val onDraftChange: ((TabletCareDraft) -> TabletCareDraft) -> Unit
) : (File) -> Unit {
    /**
     * Each picked file goes through unchanged, with the uuid and holders fixed at construction, so
     * one handler serves repeated picks.
     */
    override fun invoke(file: File) {
        // State holders pass by reference, so the routine's writes reach their readers.
        tabletPlannedCareValidationUploadPhoto(
            smartphoneUuid = smartphoneUuid,
            isUploadingPhoto = isUploadingPhoto,
            actionError = actionError,
            onDraftChange = onDraftChange,
            file = file
        )
    }
}
