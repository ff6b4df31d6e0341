/*
 * Holds the signed-in user, fetches that user's service list from the API once on creation, lets
 * the screen flip each service's isIn flag, and posts the flagged services back. The user is read
 * from UserManager at construction and must be non-null, or construction throws
 * IllegalStateException. The services list starts empty and is filled only by a successful fetch.
 * isLoading is true only from the start of that fetch until one of its callbacks runs, and the
 * save callback fires only after a successful post.
 */
package com.zalrolin.healthcall.healthcall.ui.views.profileService

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.Service
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ProfileServiceViewModel(
): ViewModel() {
    // --- User State ---
    private val _user = MutableStateFlow(
        checkNotNull(UserManager.user) { "User should never be null if we access to the Profile Service View!" }
    )
    val user: StateFlow<User> = _user.asStateFlow()

    // --- Services State ---
    private val _services = MutableStateFlow<List<Service>>(emptyList())
    val services: StateFlow<List<Service>> = _services.asStateFlow()

    // --- Loading State ---
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        // Runs once per ViewModel, so services are fetched a single time; nothing else here
        // reloads them.
        loadServices()
    }

    // Charger la liste des services depuis l'API
    private fun loadServices() {
        viewModelScope.launch {
            _isLoading.value = true
            GroovitApiClient.getService(
                uuid = user.value.deviceId,
                onSuccess = { raw ->
                    try {
                        Log.e("HealthCallDEV", "Services fetched : $raw")
                        // A decode failure throws into the catch below, so the list keeps its
                        // previous, initially empty, value.
                        _services.value = parseServices(raw)

                        // Reset here and in both failure paths so the loading flag never stays
                        // true, whatever the outcome.
                        _isLoading.value = false
                    } catch (e: Exception) {
                        Log.e("ProfileServiceViewModel", "Error while parsing services: ${e.message}")
                        _isLoading.value = false
                    }
                },
                onError = {
                    _isLoading.value = false
                }
            )
        }
    }

    // Bascule l'état isIn pour un service donné
    fun toggleServiceSelection(serviceName: String) {
        _services.value = _services.value.map {
            // Matches by name, so every service sharing that name flips, and an unknown name
            // leaves the list unchanged.
            if (it.name == serviceName) it.copy(isIn = !it.isIn) else it
        }
    }

    // Enregistrer les services sélectionnés
    fun saveSelectedServices(onValidate: () -> Unit) {
        viewModelScope.launch {
            // With A(isIn=true) and B(isIn=false), only A is sent, still carrying isIn=true.
            val selected = _services.value.filter { it.isIn }
            val selectedJson = convertServicesToJson(selected)

            // Reads UserManager again rather than the captured user state; if it is null now,
            // nothing is posted and onValidate never runs.
            UserManager.user?.let { user ->
                GroovitApiClient.postService(
                    uuid = user.deviceId,
                    serviceJson = selectedJson,
                    code = user.code,
                    clientNumber = user.clientNumber,
                    onSuccess = { onValidate() },
                    onError = { error -> Log.e("ProfileServiceViewModel", "Error while posting services: $error") }
                )
            }
        }
    }

    // Liste JSON [{name, count, in}] reçue de /mob/services
    private fun parseServices(raw: String): List<Service> =
        GroovitApiClient.json.decodeFromString(ListSerializer(Service.serializer()), raw)

    // Même forme en retour : les services choisis, "in" à true
    private fun convertServicesToJson(services: List<Service>): String =
        Json.encodeToString(ListSerializer(Service.serializer()), services)
}
