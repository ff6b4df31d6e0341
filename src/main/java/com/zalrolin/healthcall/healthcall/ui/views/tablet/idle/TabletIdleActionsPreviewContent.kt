/*
 * Provides a preview composable that feeds TabletIdleActionsGrid with the mock gateway's idle
 * actions, capped at eight, two of them given a nonzero count.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.idle

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomMockGateway

object TabletIdleActionsPreviewContent {
    /**
     * Preview grid: counts shown, 16dp padding, clicks ignored; take(8) shows at most eight
     * actions, fewer if the gateway returns fewer.
     */
    internal val actionsGridPreview: @Composable () -> Unit = {
        TabletIdleActionsGrid(
            actions = TabletRoomMockGateway.loadIdleActionsPreview()
                .take(8)
                .mapIndexed({ index: Int, action: TabletActionAvailability ->
                    // The fifth and eighth buttons get their 1-based position as count
                    if (index == 4 || index == 7) {
                        // The nested copy changes only the button's count; the gateway's action
                        // and every other field stay as they were.
                        action.copy(
                            button = action.button.copy(count = index + 1)
                        )
                    } else {
                        // Every other index passes through as the same instance.
                        action
                    }
                }),
            showCount = true,
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            onActionClick = {})
    }
}
