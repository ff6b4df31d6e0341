package com.zalrolin.healthcall.healthcall.ui.views.tablet.room

import com.zalrolin.healthcall.healthcall.data.model.Collaborator

/**
 * Data class equality also compares refresh by reference, so passing a new lambda makes otherwise
 * equal states unequal.
 */
data class TabletRoomPresencesState(
    val collaborators: List<Collaborator>,
    val isLoading: Boolean,
    val error: String?,
    val refresh: () -> Unit,
)
