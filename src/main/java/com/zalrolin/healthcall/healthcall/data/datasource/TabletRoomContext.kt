/*
 * Bundles a room number with its residents, present collaborators and action availabilities;
 * TabletRoomMockGateway.loadRoom builds and returns it.
 */
package com.zalrolin.healthcall.healthcall.data.datasource

import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Resident

data class TabletRoomContext(
    val roomNumber: String,
    val residents: List<Resident>,
    val presentCollaborators: List<Collaborator>,
    val actions: List<TabletActionAvailability>
)
