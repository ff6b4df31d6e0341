package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

import com.zalrolin.healthcall.healthcall.data.model.Care

class CareItemsContentTypeLookup(val contentType: (Care) -> Any, val items: List<Care>):(Int) -> Any{
    /**
     * The index must be valid for items, as in the key lookup.
     */
    override fun invoke(index: Int): Any = contentType(items[index]);
}
