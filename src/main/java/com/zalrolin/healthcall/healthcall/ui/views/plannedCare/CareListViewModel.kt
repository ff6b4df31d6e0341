/*
 * Loads and holds the state of a planned-care screen for one Entity. Construction starts two
 * separate chains. One fetches the resident and then its planned cares into careList. The other
 * fetches the user's presence in the entity's room into isUserPresent. The selection and the
 * validate-selection flag are set by callers through the two setters, and a negative presence
 * result clears both. Network work is launched in viewModelScope and reports through onSuccess and
 * onError callbacks, where failures are only logged and the state is left as it was.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.ResidentCareResponse
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class CareListViewModel(private val entity: Entity) : ViewModel() {

    /**
     * Read once from UserManager when the ViewModel is built, so later changes there are not seen.
     * If this is null, both loadIsUserPresent and loadCares return early with only a log.
     */
    private val _user = MutableStateFlow<User?>(UserManager.getUser())
    val user: StateFlow<User?> = _user.asStateFlow()

    private val _careList = MutableStateFlow<List<Care>>(emptyList())
    val careList: StateFlow<List<Care>> = _careList.asStateFlow()

    /**
     * Unlike the other state, this is exposed as mutable. It is set in loadResident's success
     * callback just before loadCares runs.
     */
    val resident = MutableStateFlow<Resident?>(null)

    private val _isUserPresent = MutableStateFlow<Boolean>(false)
    val isUserPresent: StateFlow<Boolean> = _isUserPresent.asStateFlow()

    private val _selectedCares = MutableStateFlow<List<Care>>(emptyList())
    val selectedCares: StateFlow<List<Care>> = _selectedCares.asStateFlow()
    /**
     * Replaces the whole selection. It is also called with an empty list when presence comes back
     * false.
     */
    fun updateSelectedCares(newSelection: List<Care>) {
        _selectedCares.value = newSelection
    }

    private val _showValidateSelection = MutableStateFlow(false)
    val showValidateSelection: StateFlow<Boolean> = _showValidateSelection.asStateFlow()
    fun setShowValidateSelection(value: Boolean) {
        _showValidateSelection.value = value
    }

    /**
     * Nothing orders these two loads, so the presence result may arrive before or after the care
     * list.
     */
    init {
        loadResident(entity)
        loadIsUserPresent()

    }

    /**
     * Public, so it can be called again to re-check presence. If the room number or the user is
     * missing it only logs, and isUserPresent keeps its previous value, which is false at start.
     */
    fun loadIsUserPresent() {
        if (entity.roomNumber == null) {
            Log.e("CareListViewModel", "Room number is null")
            return
        }
        if (_user.value == null){
            Log.e("CareListViewModel", "User is null")
            return
        }
        viewModelScope.launch {
            GroovitApiClient.getPresence(
                smartphoneUUID = _user.value!!.deviceId,
                clientNumber = _user.value!!.clientNumber,
                roomNumber = entity.roomNumber!!,
                onSuccess = { response ->
                    // A body other than a map of booleans is only logged.
                    val parsed: Map<String, Boolean> = try {
                        // For example, a body of {"presence": true} gives true, while {} or a map
                        // without that key falls back to false below.
                        GroovitApiClient.json.decodeFromString(MapSerializer(String.serializer(), Boolean.serializer()), response)
                    } catch (e: Exception) {
                        Log.e("CareListViewModel", "Parsing error: ${e.message}")
                        // Returns from the onSuccess lambda only, so a bad body changes neither
                        // presence nor the selection.
                        return@getPresence
                    }
                    Log.d("CareListViewModel", "response presence : $parsed")
                    val presence = parsed["presence"] ?: false
                    // Update presence state on the main thread
                    Handler(Looper.getMainLooper()).post {
                        // The value is queued on the main looper rather than set in place, so it
                        // can land after the selection reset below.
                        _isUserPresent.value = presence
                    }
                    if (!presence) {
                        Log.d("CareListViewModel", "Is not present so update selectedCares")
                        // A user who is not present cannot keep a pending selection, so it is
                        // emptied and the validate-selection flag turned off.
                        updateSelectedCares(emptyList())
                        setShowValidateSelection(false)
                    }
                    Log.d("CareListViewModel", "User presence in room number : ${entity.roomNumber} is $presence")
                },
                onError = { error ->
                    Log.e("CareListViewModel", "Error loading user presence: $error")
                },
            )
        }
    }

    /**
     * First step of the care chain: only a successful fetch calls loadCares, so a null id or a
     * failed fetch leaves careList empty.
     */
    private fun loadResident(entity: Entity) {
        if (entity.id == null) {
            Log.e("CareListViewModel", "Resident ID is null")
            return
        }
        viewModelScope.launch {
            GroovitRepository.getResidentById(
                id = entity.id,
                onSuccess = { fetchedResident ->
                    resident.value = fetchedResident
                    loadCares(fetchedResident)
                },
                onError = { error ->
                    Log.e("CareListViewModel", "Error loading resident: $error")
                }
            )
        }
    }

    /**
     * Uses the resident's own room and id rather than the entity's. If the user is null, or the
     * call or the decode fails, careList keeps its last value.
     */
    fun loadCares(resident: Resident) {
        if (_user.value == null){
            Log.e("CareListViewModel", "User is null")
            return
        }
        viewModelScope.launch {
            GroovitApiClient.plannedCare(
                uuid = _user.value!!.deviceId,
                roomNumber = resident.room,
                residentId = resident.id,
                onSuccess = { json ->
                    try {
                        Log.d("CareListViewModel", "API response: $json")
                        val list =
                            GroovitApiClient.json.decodeFromString(ListSerializer(ResidentCareResponse.serializer()), json)
                        // Each response entry carries its own careList, and these are joined in
                        // response order. For example, entries with 2 and 3 cares give a list of
                        // 5.
                        _careList.value = list.flatMap { it.careList }
                        Log.d("CareListViewModel", "API cares: ${careList.value.firstOrNull()}")
                    } catch (e: Exception) {
                        Log.e("CareListViewModel", "Parsing error: ${e.message}")
                    }
                },
                onError = { error ->
                    Log.e("CareListViewModel", "Error: $error")
                }
            )
        }
    }
}
