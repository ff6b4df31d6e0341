/*
 * Loads the residents of one room for a tablet screen and exposes them as a
 * TabletRoomResidentsState. An effect keyed on the tablet, client, room and a reload counter
 * clears the state, calls the tablet API, decodes the JSON list and keeps only entries whose type
 * is "resident". A second effect bumps that counter after a delay whenever a load ends in error,
 * so failures retry on their own. Status changes edit only the local list and are lost on the next
 * load.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.room

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalInspectionMode
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.ResidentStatus
import com.zalrolin.healthcall.healthcall.data.model.TabletResidentByLocal
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer

data class TabletRoomResidentsState(
    val residents: List<Resident>,
    val isLoading: Boolean,
    val error: String?,
    val updateResidentStatus: (residentId: String, newStatus: ResidentStatus) -> Unit,
    val retry: () -> Unit
)

private const val ROOM_INFORMATION_RETRY_DELAY_MILLIS = 120_000L

@Composable
fun rememberTabletRoomResidents(
    tabletUuid: String,
    clientNumber: String,
    roomNumber: String,
): TabletRoomResidentsState {
    val isPreview = LocalInspectionMode.current
    val residents = remember(tabletUuid, clientNumber) { mutableStateOf<List<Resident>>(emptyList()) }
    // Starts true outside inspection mode so the first frame shows loading before the effect runs;
    // in a preview it stays false because nothing is loaded.
    val isLoading = remember(tabletUuid, clientNumber) { mutableStateOf(!isPreview) }
    val error = remember(tabletUuid, clientNumber) { mutableStateOf<String?>(null) }
    // Bumping this counter changes a key of the load effect, which cancels any load still running
    // and starts a new one.
    val reloadKey = remember(tabletUuid, clientNumber, roomNumber) { mutableIntStateOf(0) }

    LaunchedEffect(tabletUuid, clientNumber, roomNumber, reloadKey.intValue) {
        if (isPreview) return@LaunchedEffect

        isLoading.value = true
        error.value = null
        // Clearing first means a reload shows an empty list rather than the previous room's
        // residents.
        residents.value = emptyList()

        GroovitTabletApiClient.getResidentsByLocal(
            tabletUuid,
            clientNumber,
            { json ->
                runCatching {
                    GroovitApiClient.json.decodeFromString(
                        ListSerializer(TabletResidentByLocal.serializer()),
                        json,
                    )
                }.onSuccess { decoded ->
                    residents.value = decoded
                        .filter { it.type.equals("resident", ignoreCase = true) }
                        .map { it.toResident(roomNumber, clientNumber) }
                }.onFailure { throwable ->
                    residents.value = emptyList()
                    // A decode failure is reported the same way as a request failure, so it also
                    // triggers the automatic retry below.
                    error.value = "Réponse résidents invalide : ${throwable.message}"
                }
                isLoading.value = false
            },
            { message ->
                residents.value = emptyList()
                error.value = message
                isLoading.value = false
            },
        )
    }

    // Retries the load after a delay while the last attempt ended in an error.
    LaunchedEffect(error.value, isLoading.value) {
        // A manual retry sets isLoading to true and clears error, which changes this effect's keys
        // and cancels the pending 120 000 ms wait.
        if (!isPreview && !isLoading.value && error.value != null) {
            delay(ROOM_INFORMATION_RETRY_DELAY_MILLIS)
            reloadKey.intValue += 1
        }
    }

    // Keyed on the state holder, not its value, so the callback survives recompositions and reads
    // the current list when called; an unknown id leaves the list unchanged.
    val onStatusChanged: (String, ResidentStatus) -> Unit = remember(residents) {
        { residentId: String, status: ResidentStatus ->
            residents.value = residents.value.map { resident ->
                if (resident.id == residentId) {
                    resident.copy(status = status)
                } else {
                    resident
                }
            }
        }
    }

    return TabletRoomResidentsState(
        residents = residents.value,
        isLoading = isLoading.value,
        error = error.value,
        updateResidentStatus = onStatusChanged,
        retry = { reloadKey.intValue += 1 },
    )
}
