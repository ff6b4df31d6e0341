/*
 * Builds two preview lambdas for TabletIdleNameCard. Both read room "102" from
 * TabletRoomMockGateway and show the card inactive, not degraded and in the wide layout. They
 * differ only in the resident list: one passes the whole list and the other only its first entry,
 * so the card can be checked with one resident and with several.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.idle

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomMockGateway

/**
 * Both properties are internal, so only code in this module can render them.
 */
object TabletIdleResidentSectionPreviewContent {
    /**
     * Preview with every resident of room "102", shown inactive, not degraded and in the wide
     * layout.
     */
    internal val allResidentsPreview: @Composable () -> Unit = {
        TabletIdleNameCard(
            residents = TabletRoomMockGateway.loadRoom("102").residents,
            isRoomActive = false,
            isDegraded = false,
            isCompactLayout = false,
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp))
    }

    /**
     * subList(0, 1) keeps only the first resident and throws if room "102" has no residents.
     */
    internal val firstResidentPreview: @Composable () -> Unit = {
        TabletIdleNameCard(
            residents = TabletRoomMockGateway.loadRoom("102").residents.subList(0, 1),
            isRoomActive = false,
            isDegraded = false,
            isCompactLayout = false,
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp))
    }
}
