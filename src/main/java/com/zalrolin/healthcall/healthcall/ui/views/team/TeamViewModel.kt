/*
 * Loads four lists for the current user's device and exposes each one as a read-only StateFlow for
 * the team screen: team collaborators, other present collaborators, absent collaborators and
 * active residents. Both fetches start when the ViewModel is created, and refreshTeamData runs
 * them again. Each request passes its raw response string to a callback, which decodes it as a
 * JSON list with the client's shared json instance and replaces the matching flow's value. Request
 * and parse errors are only logged, so the previous list stays in place. When UserManager returns
 * no user, nothing is requested.
 */
package com.zalrolin.healthcall.healthcall.ui.views.team

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

class TeamViewModel : ViewModel() {
    private val _teamEmployees = MutableStateFlow<List<Collaborator>>(emptyList())
    /**
     * The StateFlow type only narrows the same flow, so only this class can write the list. The
     * same holds for the three flows below.
     */
    val teamEmployees: StateFlow<List<Collaborator>> = _teamEmployees

    /**
     * Only the collaborateurPresentAutreService callback sets this list, and it stays empty until
     * that response decodes successfully.
     */
    private val _otherEmployees = MutableStateFlow<List<Collaborator>>(emptyList())
    val otherEmployees: StateFlow<List<Collaborator>> = _otherEmployees

    /**
     * Only the collaborateurStandby callback sets this list.
     */
    private val _absentEmployees = MutableStateFlow<List<Collaborator>>(emptyList())
    val absentEmployees: StateFlow<List<Collaborator>> = _absentEmployees

    /**
     * Filled from getActiveResidents, which also needs the user's client number, unlike the three
     * collaborator calls.
     */
    private val _residents = MutableStateFlow<List<Resident>>(emptyList())
    val residents: StateFlow<List<Resident>> = _residents

    /**
     * Collectors first see empty lists, then each list as its own response arrives and decodes.
     */
    init {
        // Récupérer les collaborateurs et résidents actifs
        fetchTeamEmployees()
        fetchResidents()
    }

    /** Récupérer les collaborateurs de l'équipe */
    private fun fetchTeamEmployees() {
        viewModelScope.launch {
            // With a null user, all three requests are skipped and nothing is logged.
            UserManager.getUser()?.let { user ->
                GroovitApiClient.collaborateurPresentService(user.deviceId,   { response ->
                    Log.e("TeamViewModel", "Pas Autre response: " + response)
                    try {
                        val collaborators = GroovitApiClient.json.decodeFromString(
                            ListSerializer(Collaborator.serializer()),
                            response
                        )
                        // Replaces the whole list. A response of [] clears it, while a failed
                        // request leaves the last list unchanged.
                        _teamEmployees.value = collaborators
                    } catch (e: Exception) {
                        Log.e("TeamViewModel", "Erreur parsing teamEmployees: ${e.message}")
                    }
                }, { error -> Log.e("TeamViewModel", "Erreur teamEmployees: ${error}") }
                )

                // Get Employees that are not part of team
                GroovitApiClient.collaborateurPresentAutreService(user.deviceId, { response ->
                    Log.e("TeamViewModel", "Autre response: ${response}")
                    try {
                        val collaborators = GroovitApiClient.json.decodeFromString(
                            ListSerializer(Collaborator.serializer()),
                            response
                        )
                        _otherEmployees.value = collaborators
                    } catch (e: Exception) {
                        Log.e("TeamViewModel", "Erreur parsing otherEmployees: ${e.message}")
                    }
                }, { error -> Log.e("TeamViewModel", "Erreur autreEmployees: ${error}") })

                // Get Employees absents
                GroovitApiClient.collaborateurStandby(user.deviceId, { response ->
                    Log.e("TeamViewModel", "Absent response: ${response}")
                    try {
                        val collaborators = GroovitApiClient.json.decodeFromString(
                            ListSerializer(Collaborator.serializer()),
                            response
                        )
                        _absentEmployees.value = collaborators
                    } catch (e: Exception) {
                        Log.e("TeamViewModel", "Erreur parsing absentEmployees: ${e.message}")
                    }
                }, { error -> Log.e("TeamViewModel", "Erreur absentEmployees: ${error}") })            }
        }
    }

    /** Récupérer les résidents. */
    private fun fetchResidents() {
        viewModelScope.launch {
            // Same null-user rule as the collaborator fetch, checked separately in this coroutine.
            UserManager.getUser()?.let { user ->
                GroovitApiClient.getActiveResidents(user.deviceId, user.clientNumber,  { response ->
                    Log.e("TeamViewModel", "Résidents : ${response}")
                    try {
                        val collaborators = GroovitApiClient.json.decodeFromString(
                            ListSerializer(Resident.serializer()),
                            response
                        )
                        // The collaborator lists are set on whatever thread runs their callback.
                        // This value is instead set from a new coroutine on the main dispatcher,
                        // so it changes only after the callback has returned.
                        viewModelScope.launch(Dispatchers.Main) {
                            _residents.value = collaborators
                        }
                    } catch (e: Exception) {
                        Log.e("TeamViewModel", "Erreur de parsing : ${e.message}")
                    }
                }, { error ->
                    Log.e("TeamViewModel", "Erreur lors de la récupération des résidents : $error")
                })
            }
        }
    }

    /** Rafraichit les données de l'équipe. */
    fun refreshTeamData() {
        // Each call launches new coroutines and does not cancel earlier ones. With overlapping
        // refreshes, the last response to arrive decides each list's value.
        fetchTeamEmployees()
        fetchResidents()
    }
}
