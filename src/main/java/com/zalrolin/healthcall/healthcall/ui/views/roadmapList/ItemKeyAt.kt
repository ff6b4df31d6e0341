package com.zalrolin.healthcall.healthcall.ui.views.roadmapList

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Looks up the item at index and applies key to it. An index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
