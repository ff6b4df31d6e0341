/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.zalrolin.healthcall.healthcall.ui.views.call

private class ItemContentTypeOf<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
