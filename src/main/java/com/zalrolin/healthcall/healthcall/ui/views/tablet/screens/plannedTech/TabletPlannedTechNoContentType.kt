package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

/**
 * Returns null for every item, so all rows share one content type.
 */
object TabletPlannedTechNoContentType: (Any?) -> Any? {
    override fun invoke(_any: Any?): Any? {
        return null
    }
}
