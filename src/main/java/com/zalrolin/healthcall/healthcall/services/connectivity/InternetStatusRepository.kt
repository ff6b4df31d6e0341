/*
 * Tracks whether the device has validated internet access and publishes it as a StateFlow that
 * starts at Online. start() checks the active network at once, then registers a callback for
 * internet-capable networks. A validated network sets Online immediately. A lost or unvalidated
 * network schedules a delayed move to Offline on the given scope, and that job rechecks the active
 * network before committing. stop() cancels any pending job and unregisters the callback. start()
 * does nothing while a callback is registered, so stop() must run before monitoring can be
 * registered again.
 */
package com.zalrolin.healthcall.healthcall.services.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * debounceMs is how long a loss must last before Offline is published; it defaults to 20 seconds.
 */
class InternetStatusRepository(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val debounceMs: Long = 20_000L
) {
    private val TAG = "HealthCallDEV"
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Because the flow starts at Online, collectors never see Offline until at least one full
     * debounce has elapsed.
     */
    private val _status = MutableStateFlow(InternetStatus.Online)
    val status: StateFlow<InternetStatus> = _status.asStateFlow()

    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Holds at most one pending Offline transition; setOnline() and stop() cancel it.
     */
    private var pendingOfflineJob: Job? = null

    fun start() {
        // A non-null callback means monitoring is already registered, so a second start() would
        // register a duplicate.
        if (callback != null) return
        Log.d(TAG, "InternetStatusRepository: Starting monitoring")

        // Initial check
        updateFromActiveNetwork()

        // The request only filters on the INTERNET capability; validation is checked separately
        // inside the callbacks.
        val request = NetworkRequest.Builder()
            // On s'assure qu'on a bien un réseau capable d'avoir internet
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network Callback: OnAvailable")
                updateFromActiveNetwork()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities
            ) {
                val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                Log.d(TAG, "Network Callback: OnCapabilitiesChanged, isValidated=$validated")
                // Validation switches to Online at once, while losing it only starts the
                // countdown, so short drops never reach collectors.
                if (validated) setOnline() else scheduleOfflineDebounced()
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Network Callback: OnLost")
                // debounce pour éviter le jitter global
                scheduleOfflineDebounced()
            }
        }

        // The callback was assigned just above, so the non-null assertion cannot fail here.
        connectivityManager.registerNetworkCallback(request, callback!!)
    }

    fun stop() {
        Log.d(TAG, "InternetStatusRepository: Stopping monitoring")
        pendingOfflineJob?.cancel()
        pendingOfflineJob = null
        
        callback?.let {
            // Unregistering can throw, so the failure is logged and the field is still cleared
            // below.
            runCatching { connectivityManager.unregisterNetworkCallback(it) }
                .onFailure { Log.e(TAG, "Failed to unregister callback: ${it.message}") }
        }
        callback = null
    }

    private fun updateFromActiveNetwork() {
        val active = connectivityManager.activeNetwork
        if (active == null) {
            Log.d(TAG, "updateFromActiveNetwork: No active network")
            scheduleOfflineDebounced()
            return
        }
        val caps = connectivityManager.getNetworkCapabilities(active)
        // Missing capabilities count as not validated.
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        Log.d(TAG, "updateFromActiveNetwork: isValidated=$validated")
        if (validated) setOnline() else scheduleOfflineDebounced()
    }

    private fun setOnline() {
        if (_status.value != InternetStatus.Online) {
            Log.d(TAG, "InternetStatus -> ONLINE")
        }
        // Cancelling here keeps an earlier countdown from flipping the status to Offline after the
        // network came back.
        pendingOfflineJob?.cancel()
        pendingOfflineJob = null
        _status.value = InternetStatus.Online
    }

    private fun scheduleOfflineDebounced() {
        // Once Offline, only setOnline() changes the status, so no further job is needed.
        if (_status.value == InternetStatus.Offline) return

        // debounce: si un job OFFLINE est déjà planifié, on ne le recrée pas
        if (pendingOfflineJob?.isActive == true) return

        Log.d(TAG, "Scheduling OFFLINE transition in ${debounceMs}ms (debounce)")
        // This job has already finished at this point, so cancel() only drops the stale reference.
        pendingOfflineJob?.cancel()
        // For example, with debounceMs at 20000, a loss at t=0 wakes the job at t=20s, and it
        // publishes Offline only if the active network is still unvalidated.
        pendingOfflineJob = scope.launch(Dispatchers.Default) {
            delay(debounceMs)

            // 2e check: si entre-temps on a bien Internet validé, on annule l’offline
            val active = connectivityManager.activeNetwork
            // The job rechecks whichever network is active now, not the one that triggered the
            // countdown.
            val caps = active?.let { connectivityManager.getNetworkCapabilities(it) }
            val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            
            if (!validated) {
                Log.d(TAG, "InternetStatus -> OFFLINE")
                _status.value = InternetStatus.Offline
            } else {
                Log.d(TAG, "Debounce finished but network is VALIDATED, stay ONLINE")
            }
        }
    }
}
