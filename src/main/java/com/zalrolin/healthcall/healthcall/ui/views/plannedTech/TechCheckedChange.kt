package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.State

import com.zalrolin.healthcall.healthcall.data.model.Tech

/**
 * Checkbox callback that shows a toast and leaves the selection untouched unless the user is
 * present and may close tasks.
 */
class TechCheckedChange(
    private val isUserPresent: Boolean,
    private val canCloseTechTasks: Boolean,
    private val tech: Tech,
    private val techListViewModel: TechListViewModel,
    private val selectedTechList: State<List<Tech>>,
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        if (!isUserPresent || !canCloseTechTasks) {
            // Si la case est cliquée, afficher un message contextuel
            val handler = Handler(Looper.getMainLooper())
            // Posting to the main looper lets the toast show even when invoked off the UI thread.
            handler.post(NotPresentToast(isUserPresent, canCloseTechTasks, context))
        } else {
            val newSelectedTechList = if (isChecked) {
                // Adding does not check for duplicates; removing drops only the first equal Tech.
                selectedTechList.value + tech
            } else {
                selectedTechList.value - tech
            }
            techListViewModel.updateSelectedTechList(newSelectedTechList)
        }
    }
}
