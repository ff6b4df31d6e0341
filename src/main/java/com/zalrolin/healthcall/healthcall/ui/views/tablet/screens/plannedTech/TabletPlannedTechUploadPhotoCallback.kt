package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.runtime.MutableState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft
import java.io.File

/**
 * Function object that forwards a picked file to tabletPlannedTechValidationUploadPhoto, along
 * with the captured smartphone uuid, upload flag, error state and draft updater.
 */
internal class TabletPlannedTechUploadPhotoCallback(
    private val smartphoneUuid: String,
    private val isUploadingPhotoState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val onDraftChange: ((TabletTechDraft) -> TabletTechDraft) -> Unit
) : (File) -> Unit {
	override fun invoke(file: File): Unit = tabletPlannedTechValidationUploadPhoto(
		smartphoneUuid,
		isUploadingPhotoState,
		errorState,
		onDraftChange,
		file
	)
}
