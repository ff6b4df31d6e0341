package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.State

import com.zalrolin.healthcall.healthcall.data.model.Care

class CareSelectionToggle(
    private val isUserPresent: Boolean,
    private val care: Care,
    private val careListViewModel: CareListViewModel,
    private val selectedCares: State<List<Care>>,
    private val context: Context
): (Boolean) -> Unit{
    override fun invoke(isChecked: Boolean) {
        if (isUserPresent) {
            // Builds a new list rather than mutating; minus drops only the first equal care.
            val newSelection = if (isChecked) {
                selectedCares.value + care
            } else {
                selectedCares.value - care
            }
            careListViewModel.updateSelectedCares(newSelection)
        } else {
            // Without presence, the selection stays unchanged and only the message is shown.
            val mainLooper = Looper.getMainLooper()
            val handler = Handler(mainLooper)
            handler.post(CareNotPresentToast(context))

        }
    }

}
