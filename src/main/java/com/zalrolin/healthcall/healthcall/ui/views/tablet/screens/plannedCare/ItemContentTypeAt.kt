package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import com.zalrolin.healthcall.healthcall.data.model.Care

class ItemContentTypeAt(
    private val contentType: (Care) -> Any?,
    private val items: List<Care>
) : (Int) -> Any? {
    /**
     * Result may be null; throws when index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
