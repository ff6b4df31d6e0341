package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

import com.zalrolin.healthcall.healthcall.data.model.Care

class CareItemsKeyLookup(val key: (Care) -> Any, val items: List<Care>): (Int) -> Any {
    /**
     * The index must be within items or indexing throws.
     */
    override fun invoke(index: Int): Any = key(items[index]);
}
