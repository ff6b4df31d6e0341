package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import com.zalrolin.healthcall.healthcall.data.model.Tech

/**
 * Maps a list index to its item's content type. The index must be within items.
 */
class TabletPlannedTechContentTypeOf(
    private val contentType: (Tech) -> Any?,
    private val items: List<Tech>
): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
