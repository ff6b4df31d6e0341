package com.zalrolin.healthcall.healthcall.ui.views.tablet.actions

import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability

/**
 * The default requestRefresh returns 0L, the same value completedRefreshRequestId starts at.
 */
data class TabletActionListState(
    val actions: List<TabletActionAvailability>,
    val isLoading: Boolean,
    val error: String?,
    val completedRefreshRequestId: Long = 0L,
    val retry: () -> Unit,
    val requestRefresh: () -> Long = { 0L },
)
