/*
 * Renders one call from a list as a card whose clicks are forwarded to the view's event handler.
 */
package com.zalrolin.healthcall.healthcall.ui.views.call

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.Call
import com.zalrolin.healthcall.healthcall.ui.components.CallCard

@Composable
private fun CallListItem(
    scope: LazyItemScope,
    index: Int,
    items: List<Call>,
    eventHandler: CallViewEventHandler
) {
    // The index must lie within items, or the lookup throws.
    items[index].let { item ->
        CallCard(
            call = item,
            onCardClick = { eventHandler.onCallCardClick(item) },
            onResidentClick = eventHandler::onResidentClick
        )
        // Zero height, so this adds no visible gap between cards.
        Spacer(modifier = Modifier.height(0.dp))
    }
}
