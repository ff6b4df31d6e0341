/*
 * Keeps one process-wide ProfileState, read through a read-only StateFlow and changed only by
 * passing a transform to updateProfileState.
 */
package com.zalrolin.healthcall.healthcall.data.managers

import com.zalrolin.healthcall.healthcall.data.model.ProfileState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object ProfileManager {
    
    private val _profileState = MutableStateFlow(ProfileState())
    val profileState: StateFlow<ProfileState> = _profileState

    fun updateProfileState(update: (ProfileState) -> ProfileState) {
        // The transform may rerun when writes race.
        _profileState.update { update(it) }
    }
}
