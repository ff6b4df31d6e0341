package com.zalrolin.healthcall.healthcall.ui.views.roadmapList

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.builtins.ListSerializer
import kotlin.coroutines.resume

class RoadmapListViewModel : ViewModel() {

    // État pour garder les résidents en mémoire
    private val _residents = MutableStateFlow<List<Resident>>(emptyList())
    val residents: StateFlow<List<Resident>> = _residents

    // État pour gérer l'état de chargement
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    // État pour gérer les erreurs
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    // Job pour l'auto-refresh
    private var autoRefreshJob: Job? = null

    init {
        // Démarrer l'auto-refresh automatiquement
        startAutoRefresh()
    }

    /**
     * Injecter les données initiales
     */
    fun setInitialResidents(residents: List<Resident>) {
        // An empty list is ignored, so it cannot blank existing data. The polling started in init
        // overwrites whatever is set here.
        if (residents.isNotEmpty()) {
            _residents.value = residents
            _error.value = null
        }
    }

    /**
     * Démarrer l'auto-refresh toutes les 10 secondes
     */
    fun startAutoRefresh() {
        // Annuler le job précédent s'il existe
        autoRefreshJob?.cancel()

        // Cancelling first keeps a single polling loop even if this is called repeatedly.
        autoRefreshJob = viewModelScope.launch {
            // Appel immédiat au démarrage
            refreshResidents()

            // Puis toutes les 10 secondes
            while (isActive) {
                // The wait starts after each refresh finishes, so the period is ten seconds plus
                // the request time. Cancellation ends the loop here.
                delay(10_000) // 10 secondes
                refreshResidents()
            }
        }
    }

    /**
     * Arrêter l'auto-refresh
     */
    fun stopAutoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    /**
     * Rafraîchir la liste des résidents depuis l'API
     */
    private suspend fun refreshResidents() {
        val user = UserManager.user
        if (user == null) {
            _residents.value = emptyList()
            _error.value = "no_user"
            return
        }

        _isLoading.value = true
        // Cleared before the request: a failed fetch sets it again and it stays until the next one.
        _error.value = null

        try {
            val residents = fetchResidentsFromApi(user)
            // Failures resolve to an empty list, so a failed refresh clears the residents shown.
            _residents.value = residents
        } finally {
            // This also runs on cancellation, so the flag is not left at true.
            _isLoading.value = false
        }
    }

    /**
     * Rafraîchir manuellement
     */
    fun manualRefresh() {
        viewModelScope.launch {
            // Runs beside the polling loop, so it does not reset the ten-second timer and
            // stopAutoRefresh does not stop it.
            refreshResidents()
        }
    }

    /**
     * Fetcher les résidents depuis l'API avec Callback → Coroutine
     */
    private suspend fun fetchResidentsFromApi(
        user: User
    ): List<Resident> = suspendCancellableCoroutine { continuation ->
        GroovitApiClient.getResidentsByCare(
            smartphoneUUID = user.deviceId,
            clientNumber = user.clientNumber,
            onSuccess = { rawJson ->
                try {
                    val list = GroovitApiClient.json.decodeFromString(
                        ListSerializer(Resident.serializer()),
                        rawJson
                    )
                    // Each callback path resumes exactly once. No cancellation handler is
                    // registered, so cancelling the caller does not stop the request.
                    continuation.resume(list)
                } catch (e: Exception) {
                    Log.e("RoadmapListViewModel", "Parsing error: ${e.message}")
                    _error.value = e.message ?: "parsing_error"
                    continuation.resume(emptyList())
                }
            },
            onError = { error ->
                Log.e("RoadmapListViewModel", "Error fetching residents: $error")
                _error.value = error
                continuation.resume(emptyList())
            }
        )
    }
}
