/*
 * Backs the planned-care screen for one entity. At construction it fetches the resident by the
 * entity's id, then that resident's planned techs, and separately asks the API whether the current
 * user is present in the entity's room. Each result lands in a StateFlow the UI observes, while
 * the UI sets the selected techs and the validation flag through the two setters. A false presence
 * empties the selection and lowers the flag. Failures of any call or of JSON decoding are only
 * logged, leaving the flows at their previous values.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.ResidentCareResponse
import com.zalrolin.healthcall.healthcall.data.model.Tech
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

class TechListViewModel(private val entity: Entity) : ViewModel() {
    /**
     * Read once at construction and never reassigned here, so the user-null checks below reflect
     * the user at that moment.
     */
    private val _user = MutableStateFlow<User?>(UserManager.getUser())
    val user: StateFlow<User?> = _user.asStateFlow()

    private val _techList = MutableStateFlow<List<Tech>>(emptyList())
    val techList: StateFlow<List<Tech>> = _techList.asStateFlow()

    /**
     * Mutable and public, unlike the other flows; set when the resident lookup succeeds.
     */
    val resident = MutableStateFlow<Resident?>(null)

    private val _isUserPresent = MutableStateFlow<Boolean>(false)
    val isUserPresent = _isUserPresent.asStateFlow()

    private val _selectedTechList = MutableStateFlow<List<Tech>>(emptyList())
    val selectedCares = _selectedTechList.asStateFlow()

    private val _showValidateSelection = MutableStateFlow<Boolean>(false)
    val showValidateSelection = _showValidateSelection.asStateFlow()

    /**
     * Must follow the property declarations, because Kotlin runs initializers in textual order and
     * loadIsUserPresent reads _user.
     */
    init {
        // The tech list loads only after the resident arrives, because plannedCare needs the
        // resident's room and id.
        loadResident(entity)
        loadIsUserPresent()
    }

    fun updateSelectedTechList(newSelection: List<Tech>) {
        _selectedTechList.value = newSelection
    }

    fun setShowValidateSelection(value: Boolean) {
        _showValidateSelection.value = value
    }

    fun loadIsUserPresent() {
        if (entity.roomNumber == null) {
            Log.e("TechListViewModel", "Room number is null")
            return
        }
        if (_user.value == null) {
            Log.e("TechListViewModel", "User is null")
            return
        }
        // Both preconditions are checked before launching, and the !! reads inside rely on _user
        // not changing afterwards.
        viewModelScope.launch {
            GroovitApiClient.getPresence(
                smartphoneUUID = _user.value!!.deviceId,
                clientNumber = _user.value!!.clientNumber,
                roomNumber = entity.roomNumber!!,
                onSuccess = { response ->
                    // A body other than a map of booleans is only logged.
                    val presence: Map<String, Boolean> = try {
                        GroovitApiClient.json.decodeFromString(
                            MapSerializer(String.serializer(), Boolean.serializer()),
                            response
                        )
                    } catch (e: Exception) {
                        Log.e("TechListViewModel", "Parsing error: ${e.message}")
                        return@getPresence
                    }
                    Log.d("TechListViewModel", "response presence : $presence")
                    val isPresent = presence["presence"] ?: false
                    Handler(Looper.getMainLooper()).post {
                        // A missing "presence" key counts as absent: {"presence": true} gives true
                        // and {} gives false. The flag is posted to the main looper rather than
                        // set in place.
                        _isUserPresent.value = isPresent
                    }
                    if (!isPresent) {
                        Log.d("TechListViewModel", "Is not present so update selectedCares")
                        // Absence discards whatever the user had selected and hides the validation
                        // prompt.
                        updateSelectedTechList(emptyList())
                        setShowValidateSelection(false)
                    }
                    Log.d("TechListViewModel", "User presence in room number : ${entity.roomNumber} is $isPresent")
                },
                onError = { error ->
                    Log.e("TechListViewModel", "Error loading user presence: $error")
                }
            )
        }
    }

    /**
     * The entity parameter shadows the property of the same name. A null id stops the whole chain,
     * so neither the resident nor the tech list loads.
     */
    private fun loadResident(entity: Entity) {
        if (entity.id == null) {
            Log.e("TechListViewModel", "Resident ID is null")
            return
        }
        viewModelScope.launch {
            GroovitRepository.getResidentById(
                entity.id,
                onSuccess = { resident ->
                    this@TechListViewModel.resident.value = resident
                    loadTechList(resident)
                },
                onError = { error -> Log.e("TechListViewModel", "Error loading resident: $error") }
            )
        }
    }
    /**
     * Public, so it can be called again to refresh a resident's list. Without a user it does
     * nothing.
     */
    fun loadTechList(resident: Resident) {
        if (_user.value == null) {
            Log.e("TechListViewModel", "User is null")
            return
        }
        viewModelScope.launch {
            GroovitApiClient.plannedCare(
                _user.value!!.deviceId,
                resident.room,
                resident.id,
                onSuccess = { response ->
                    try {
                        Log.d("TechListViewModel", "API response: $response")
                        val responseObj = GroovitApiClient.json.decodeFromString(
                            ListSerializer(ResidentCareResponse.serializer()),
                            response
                        )
                        // Flattens the techs of every care response in order, so responses holding
                        // 2 and 3 techs yield one list of 5. On a parse failure the previous list
                        // stays.
                        _techList.value = responseObj.flatMap { it.techList }
                        Log.d("TechListViewModel", "API tech: ${_techList.value.firstOrNull() ?: "There is no tech"}")
                    } catch (e: Exception) {
                        Log.e("TechListViewModel", "Parsing error: ${e.message}")
                    }
                },
                onError = { error ->
                    Log.e("TechListViewModel", "Error: $error")
                }
            )
        }
    }
}
