/*
 * Serves fixed, in-memory room data from the mock lists. loadRoom derives residents from copies of
 * mockResident and mockResidentAbsent. The idle preview returns the disabled action list.
 * resolveBadge maps any badge string to one of the caregiver mocks by hash, so equal badge strings
 * always yield the same collaborator.
 */
package com.zalrolin.healthcall.healthcall.data.datasource

import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.ResidentStatus

object TabletRoomMockGateway {
    /**
     * Nothing is fetched: the result depends only on roomNumber, and every room gets the same
     * shared actions list and an empty collaborator list.
     */
    fun loadRoom(roomNumber: String): TabletRoomContext {
        val residents = if (roomNumber == "102") {
            // Room 102 gets two residents, both retagged with the room number: index 0 becomes Lit
            // 1 and PRESENT, and index 1 becomes Lit 2 and ABSENT.
            listOf(mockResident, mockResidentAbsent).mapIndexed { index, resident ->
                resident.copy(
                    room = roomNumber,
                    bed = "Lit ${index + 1}",
                    status = if (index == 0) ResidentStatus.PRESENT else ResidentStatus.ABSENT
                )
            }
        } else {
            // Every other room number, including an empty string, yields a single present resident
            // in Lit 1.
            listOf(
                mockResident.copy(
                    room = roomNumber,
                    bed = "Lit 1",
                    status = ResidentStatus.PRESENT
                )
            )
        }

        return TabletRoomContext(
            roomNumber = roomNumber,
            residents = residents,
            presentCollaborators = emptyList(),
            actions = tabletActionMocks
        )
    }

    /**
     * Returns the shared idle list as is; every entry in it was built disabled.
     */
    fun loadIdleActionsPreview(): List<TabletActionAvailability> = tabletIdleActionMocks

    // Clears the sign bit so the index is never negative
    fun resolveBadge(badgeId: String): Collaborator =
        tabletCaregiverMocks[(badgeId.hashCode() and 0x7fffffff) % tabletCaregiverMocks.size]
}
