package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import com.zalrolin.healthcall.healthcall.utils.DiagnosticEvent

private class IndexedItemNullKeyLambda(
    val items: List<DiagnosticEvent>,
) : Function1<Int, Any?> {

    // Rows have no content type.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
