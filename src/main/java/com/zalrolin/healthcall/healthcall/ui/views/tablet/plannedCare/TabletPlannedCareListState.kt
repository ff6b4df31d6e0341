/*
 * Snapshot of the planned-care list screen: loaded cares, loading flag, error text and a retry
 * callback.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare

import com.zalrolin.healthcall.healthcall.data.model.Care

data class TabletPlannedCareListState(
    val cares: List<Care>,
    val isLoading: Boolean,
    val error: String?,
    val retry: () -> Unit
)
