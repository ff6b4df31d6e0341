package com.zalrolin.healthcall.healthcall.ui.views.tablet.room

import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.ResidentStatus

/**
 * Equality includes the updateResidentStatus lambda, so a new lambda makes an unequal state.
 */
data class TabletRoomResidentsState(
    val residents: List<Resident>,
    val isLoading: Boolean,
    val error: String?,
    val updateResidentStatus: (residentId: String, newStatus: ResidentStatus) -> Unit
)
