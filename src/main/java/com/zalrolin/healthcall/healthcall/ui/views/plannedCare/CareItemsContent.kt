package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.cache

import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.ui.components.CareItem

class CareItemsContent(
    private val items: List<Care>,
    private val checkedItems: Set<Int>,
    private val isUserPresent: Boolean,
    private val selectedCares: State<List<Care>>,
    private val careListViewModel: CareListViewModel,
    private val context: Context
): (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        position: Int,
        composer: Composer,
        changed: Int
    ) {
        // The position indexes straight into items, so it must be the same list the lazy list was
        // sized from.
        val index = position;
        val care = items[index]
        // The checked state is matched by care id, not by position or list equality.
        val isChecked = checkedItems.contains(care.id)
        // The toggle is remembered and rebuilt only when one of its inputs changes
        val invalid = composer.changed(isUserPresent) or composer.changed(selectedCares) or
            composer.changedInstance(care) or composer.changedInstance(careListViewModel) or
            composer.changedInstance(context)
        // A stale cached toggle would act on the old presence flag or selection.
        val onCheckedChange = composer.cache(invalid) {
            CareSelectionToggle(isUserPresent,care,careListViewModel,selectedCares,context)
        }
        CareItem(
            care = care,
            isChecked = isChecked,
            onCheckedChange = onCheckedChange
        )
    }
}
