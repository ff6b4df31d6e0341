/*
 * Holds the selected device UUID, whose MutableState is supplied and possibly shared by the
 * caller, and a global app status, exposing both as read-only Compose State.
 */
package com.zalrolin.healthcall.healthcall.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.utils.GlobalAppStatus

class MainViewModel(private val _selectedUuid: MutableState<String?>) : ViewModel() {

    val selectedUuid: State<String?> = _selectedUuid
    private val _globalAppStatus = mutableStateOf(GlobalAppStatus.NONE)
    val globalAppStatus: State<GlobalAppStatus> = _globalAppStatus

    /**
     * Logout clears both the in-memory selection and the stored deviceUuid preference, whereas
     * updateSelectedUuid changes only the in-memory value.
     */
    fun onLogout() {
        _selectedUuid.value = null
        SharedPreferenceHelper.saveString("deviceUuid", null)
    }

    fun updateSelectedUuid(uuid: String?) {
        _selectedUuid.value = uuid
    }

    fun updateGlobalAppStatus(status: GlobalAppStatus) {
        _globalAppStatus.value = status
    }
}
