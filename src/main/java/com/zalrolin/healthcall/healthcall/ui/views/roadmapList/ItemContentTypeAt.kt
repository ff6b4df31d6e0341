package com.zalrolin.healthcall.healthcall.ui.views.roadmapList

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The same index lookup as ItemKeyAt, but for content type. An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
