package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalrolin.healthcall.healthcall.utils.DiagnosticEvent

private class IndexedItemContentLambda(
    val items: List<DiagnosticEvent>,
) {

    /**
     * Draws one log row. The scope is unused, and the index must be within items.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        DiagnosticLogEntry(items[index])
    }
}
