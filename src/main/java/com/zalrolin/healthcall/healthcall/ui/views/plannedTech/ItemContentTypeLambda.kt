package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Maps a list position to that item's content type, which may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
