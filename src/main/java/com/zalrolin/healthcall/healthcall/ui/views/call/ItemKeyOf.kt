/*
 * Adapts a per-item key function into an index-based lookup; indexes must be in range.
 */
package com.zalrolin.healthcall.healthcall.ui.views.call

private class ItemKeyOf<T>(
    private val items: List<T>,
    private val key: (T) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
