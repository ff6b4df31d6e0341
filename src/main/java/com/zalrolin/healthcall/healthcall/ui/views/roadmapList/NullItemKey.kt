package com.zalrolin.healthcall.healthcall.ui.views.roadmapList

/**
 * Returns a null key for every item, whatever its type or value.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
