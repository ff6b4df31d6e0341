package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.ui.views.plannedTech.components.TechItem

class TechItemContent(
    private val items: List<Tech>,
    private val checkedItems: Set<Int>,
    private val isUserPresent: Boolean,
    private val canCloseTechTasks: Boolean,
    private val selectedTechList: State<List<Tech>>,
    private val techListViewModel: TechListViewModel,
    private val context: Context
) {

    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // index must lie within items.
        val tech = items[index]
        // The checked state comes only from the ids in checkedItems; selectedTechList is only
        // handed to the callback.
        val isChecked = tech.id in checkedItems
        TechItem(
            tech = tech,
            checked = isChecked,
            onCheckedChange = remember(
                isUserPresent,
                canCloseTechTasks,
                selectedTechList,
                tech,
                techListViewModel,
                context
            ) {
                // Rebuilt only when a remember key changes, so the callback keeps the same
                // instance across recompositions.
                TechCheckedChange(
                    isUserPresent,
                    canCloseTechTasks,
                    tech,
                    techListViewModel,
                    selectedTechList,
                    context
                )
            })
    }
}
