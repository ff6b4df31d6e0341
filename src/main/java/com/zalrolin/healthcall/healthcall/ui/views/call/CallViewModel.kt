/*
 * Holds the current call list and a loading flag for the call screen, and starts two coroutine
 * loops in viewModelScope as soon as it is created. The refresh loop reads the logged-in user from
 * UserManager, suspends in fetchCallsFromApi until a GroovitApiClient callback resumes it, then
 * publishes the mapped calls; each decoded response also sets the auto dark mode preference. The
 * connection loop asks the API whether the device is still connected: a false reply outside a
 * service switch logs the user out and restarts the app, while errors add to a counter. Both loops
 * stop when the scope is cleared or their stop method runs.
 */
package com.zalrolin.healthcall.healthcall.ui.views.call

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalrolin.healthcall.healthcall.data.managers.ConnectionStateManager
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.Call
import com.zalrolin.healthcall.healthcall.data.model.CallApiResponse
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.data.model.mapCallApiItemToCall
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.ui.theme.ThemePreferences
import com.zalrolin.healthcall.healthcall.utils.AppUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import org.json.JSONObject
import kotlin.coroutines.resume

class CallViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = getApplication<Application>()

    /**
     * Only refreshCalls writes this list; the UI reads it through the read-only calls flow.
     */
    private val _calls = MutableStateFlow<List<Call>>(emptyList())
    val calls: StateFlow<List<Call>> = _calls

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private var autoRefreshJob: Job? = null
    private var connectionCheckJob: Job? = null
    /**
     * Counts failed checks in a row; a reply of connected=true resets it to 0, and an ignored
     * false during a service switch leaves it unchanged.
     */
    private var connectionFailCount = 0

    init {
        startAutoRefresh()
        startConnectionChecks()
    }

    /**
     * Rafraîchissement automatique des appels toutes les 10 secondes.
     */
    fun startAutoRefresh() {
        // Cancelling first means repeated calls never leave two refresh loops running.
        autoRefreshJob?.cancel()
        autoRefreshJob = viewModelScope.launch {
            // The first refresh happens at once; after that the delay follows each refresh, so
            // refreshes are spaced by the fetch time plus 10 seconds.
            refreshCalls()
            while (isActive) {
                delay(10000)
                refreshCalls()
            }
        }
    }

    /**
     * Arrête le rafraîchissement automatique
     */
    fun stopAutoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    /**
     * Vérification de connexion toutes les 10 secondes, après un délai initial de 30 secondes.
     */
    fun startConnectionChecks() {
        connectionCheckJob?.cancel()
        connectionCheckJob = viewModelScope.launch {
            // With every check failing, checks run at about 30 s, 40 s, 50 s and so on, plus
            // request time.
            delay(30000) // Délai initial avant la première vérification
            while (isActive) {
                checkConnection()
                delay(10000)
            }
        }
    }

    /**
     * Arrête la vérification de connexion
     */
    fun stopConnectionChecks() {
        connectionCheckJob?.cancel()
        connectionCheckJob = null
    }

    private fun checkConnection() {
        // Without a user, no request is sent and the failure counter stays as it is.
        val user = UserManager.user ?: return

        GroovitApiClient.isConnected(
            user.deviceId,
            { jsonString ->
                try {
                    val json = JSONObject(jsonString)
                    // getBoolean throws if "connected" is missing or is not a boolean, so that
                    // reply goes to the catch block and counts as a failure.
                    if (!json.getBoolean("connected")) {
                        if (ConnectionStateManager.isServiceSwitching()) {
                            Log.i("CallViewModel", "Connected=false reçu en transition: ignoré")
                            // Ne pas incrémenter le compteur
                        } else {
                            val currentUser = UserManager.user
                            if (currentUser != null) {
                                // Asks the server to log the device out; the success and error
                                // callbacks both clear the user and restart, so logout happens
                                // whatever the server replies.
                                GroovitApiClient.postDelogger(
                                    currentUser.deviceId,
                                    currentUser.code,
                                    onSuccess = {
                                        UserManager.clearUser()
                                        AppUtils.restartApp(appContext)
                                    },
                                    onError = { error ->
                                        Log.e("CallViewModel", "postDelogger error: $error")
                                        UserManager.clearUser()
                                        AppUtils.restartApp(appContext)
                                    }
                                )
                            } else {
                                // The user was cleared between the request and its reply, so there
                                // is nothing to post and the app simply restarts.
                                UserManager.clearUser()
                                AppUtils.restartApp(appContext)
                            }
                        }
                    } else {
                        connectionFailCount = 0
                    }
                } catch (e: Exception) {
                    Log.e("CallViewModel", "Error parsing response: $e")
                    handleConnectionFail()
                }
            },
            { error ->
                Log.e("CallViewModel", "Error checking connection: $error")
                handleConnectionFail()
            }
        )
    }

    private fun handleConnectionFail() {
        connectionFailCount += 1
        // Starting from 0 with a check every 10 seconds, the 30th failure in a row comes roughly
        // 290 seconds after the first one.
        if (connectionFailCount >= 30) {
            Log.w("CallViewModel", "Connection failed 5 times, logging out user")
            UserManager.clearUser()
            AppUtils.restartApp(appContext)
        }
    }

    /**
     * A one-off refresh, separate from the auto loop; it can overlap a refresh that the loop is
     * running.
     */
    fun fetchCalls() {
        viewModelScope.launch {
            refreshCalls()
        }
    }

    private suspend fun refreshCalls() {
        _isLoading.value = true

        val user = UserManager.user
        // With no user, the loading flag is cleared and the calls already shown stay in place.
        if(user == null){
            _isLoading.value = false
            return
        }

        val apiCalls = fetchCallsFromApi(user)

        // Errors come back as an empty list, so a failed fetch empties the displayed calls.
        _calls.value = apiCalls

        for(call in apiCalls) Log.i("CallViewModel", call.toString())

        _isLoading.value = false
    }

    /**
     * Suspends until one of the two callbacks resumes it; decode errors and API errors both resume
     * with an empty list instead of throwing.
     */
    private suspend fun fetchCallsFromApi(user: User): List<Call>  = suspendCancellableCoroutine { continuation ->
        GroovitApiClient.appelEnCours(
            user.deviceId,
            user.code,
            { response ->
                try {
                    val dto = Json.decodeFromString<CallApiResponse>(response)
                    // The night mode flag is applied on every decoded response, before the calls
                    // are mapped.
                    ThemePreferences.setAutoDarkModeIsDark(dto.nightMode)
                    continuation.resume(dto.calls.map { mapCallApiItemToCall(it) })
                } catch (e: Exception) {
                    Log.e("CallViewModel", "Error parsing response: $e")
                    continuation.resume(emptyList())
                }
            },
            { err ->
                Log.e("CallViewModel", "error fetching call from api: $err")
                continuation.resume(emptyList())
            }
        )
    }
}
