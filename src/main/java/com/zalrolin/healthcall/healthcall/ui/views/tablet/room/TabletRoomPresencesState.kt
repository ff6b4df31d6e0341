/*
 * Fetches the presence list for one tablet and client number inside Compose and returns it with
 * loading and error flags and a refresh callback. One effect requests presences whenever the keys,
 * the manual refresh counter or the auto-refresh counter change. A second effect bumps the
 * auto-refresh counter every 10 seconds, which relaunches the first effect. All state is reset
 * when tabletUuid or clientNumber change. In inspection mode no request is sent and loading starts
 * false.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.room

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalInspectionMode

import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.TabletPresenceResponse
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer

data class TabletRoomPresencesState(
    val collaborators: List<Collaborator>,
    val isLoading: Boolean,
    val error: String?,
    val refresh: () -> Unit,
)

private const val PRESENCE_AUTO_REFRESH_DELAY_MILLIS = 10_000L

@Composable
fun rememberTabletRoomPresences(
    tabletUuid: String,
    clientNumber: String,
): TabletRoomPresencesState {
    val isPreview = LocalInspectionMode.current
    // Every remembered value is keyed on tabletUuid and clientNumber, so switching either starts
    // again from an empty list.
    var collaborators by remember(tabletUuid, clientNumber) { mutableStateOf<List<Collaborator>>(emptyList()) }
    var isLoading by remember(tabletUuid, clientNumber) { mutableStateOf(!isPreview) }
    var error by remember(tabletUuid, clientNumber) { mutableStateOf<String?>(null) }
    // Becomes true only after a successful decode, and decides whether later loads show the
    // loading state.
    var hasLoaded by remember(tabletUuid, clientNumber) { mutableStateOf(false) }
    var refreshKey by remember(tabletUuid, clientNumber) { mutableIntStateOf(0) }
    var autoRefreshKey by remember(tabletUuid, clientNumber) { mutableIntStateOf(0) }
    // Shared with both callbacks: if request 3 starts before request 2 answers, request 2's result
    // is dropped.
    val latestRequestId = remember(tabletUuid, clientNumber) { AtomicLong(0L) }

    LaunchedEffect(tabletUuid, clientNumber, refreshKey, autoRefreshKey) {
        if (isPreview) return@LaunchedEffect

        // Only the most recent request may update the state; older responses are ignored.
        val requestId = latestRequestId.incrementAndGet()
        // Only the first load and a load after an error show the loading state; the 10-second
        // auto-refresh and refresh() keep the last list shown.
        if (!hasLoaded || error != null) isLoading = true
        // The error is cleared only after the check above has read it, so a retry after a failure
        // still shows loading.
        error = null

        GroovitTabletApiClient.getPresences(
            tabletUuid,
            clientNumber,
            { json ->
                if (requestId != latestRequestId.get()) return@getPresences
                // A decode failure keeps the previous list and sets an error message instead.
                runCatching {
                    GroovitApiClient.json
                        .decodeFromString(ListSerializer(TabletPresenceResponse.serializer()), json)
                        .map { it.toCollaborator() }
                }.onSuccess {
                    collaborators = it
                    hasLoaded = true
                }.onFailure {
                    error = "Réponse des présences invalide : ${it.message}"
                }
                // Loading ends whether decoding succeeded or failed.
                isLoading = false
            },
            { errorMessage ->
                if (requestId != latestRequestId.get()) return@getPresences
                error = errorMessage
                isLoading = false
            },
        )
    }

    LaunchedEffect(tabletUuid, clientNumber) {
        if (isPreview) return@LaunchedEffect
        while (true) {
            // This loop is cancelled with the effect when the keys change, so the timer restarts
            // for the new tablet.
            delay(PRESENCE_AUTO_REFRESH_DELAY_MILLIS)
            autoRefreshKey += 1
        }
    }

    return TabletRoomPresencesState(
        collaborators = collaborators,
        isLoading = isLoading,
        error = error,
        refresh = { refreshKey += 1 },
    )
}
