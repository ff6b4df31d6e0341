/*
 * Holds the staff login service-dialog state as two read-only StateFlows: whether the dialog shows
 * and which user it is for. Hiding clears only the flag, so the last user stays published.
 */
package com.zalrolin.healthcall.healthcall.ui.views.login

import androidx.lifecycle.ViewModel
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StaffLoginViewModel : ViewModel() {
    private val _showServiceDialog = MutableStateFlow(false)
    val showServiceDialog: StateFlow<Boolean> = _showServiceDialog

    private val _tempUser = MutableStateFlow<User?>(null)
    val tempUser: StateFlow<User?> = _tempUser

    fun displayServiceDialog(tempUser: User) {
        val deviceUuid = SharedPreferenceHelper.getString("deviceUuid", "")
        // A null stored id becomes an empty string; the passed User object itself is changed, not
        // a copy.
        tempUser.deviceId = deviceUuid ?: ""
        _tempUser.value = tempUser
        _showServiceDialog.value = true
    }

    fun hideServiceDialog() {
        _showServiceDialog.value = false
    }
}
