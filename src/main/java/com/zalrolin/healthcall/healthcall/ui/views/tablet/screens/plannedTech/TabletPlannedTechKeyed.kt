package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import com.zalrolin.healthcall.healthcall.data.model.Tech

/**
 * Maps a list index to its item's key. The index must be within items.
 */
class TabletPlannedTechKeyed(
    private val key: (Tech) -> Any,
    private val items: List<Tech>
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
