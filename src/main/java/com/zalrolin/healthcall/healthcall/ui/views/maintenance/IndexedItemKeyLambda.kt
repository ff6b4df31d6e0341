package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import com.zalrolin.healthcall.healthcall.utils.DiagnosticEvent

/**
 * Passes the key function both the index and the event at that index.
 */
private class IndexedItemKeyLambda(
    val key: Function2<Int, DiagnosticEvent, Any>,
    val items: List<DiagnosticEvent>,
) : Function1<Int, Any> {

    override fun invoke(index: Int) = key.invoke(index, items[index])
}
