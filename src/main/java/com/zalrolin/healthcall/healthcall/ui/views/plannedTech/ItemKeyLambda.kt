package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) :
    (Int) -> Any? {
    /**
     * Maps a list position to that item's key; index must lie within items.
     */
    override fun invoke(index: Int) = key(items[index])
}
