/*
 * Snapshot of the planned task list, its load status, error text and retry action.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech

import com.zalrolin.healthcall.healthcall.data.model.Tech

data class TabletPlannedTechListState(
    val techs: List<Tech>,
    val isLoading: Boolean,
    val error: String?,
    val retry: () -> Unit
)
