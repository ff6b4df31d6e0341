/*
 * Loads the planned maintenance tasks for one smartphone, room and resident and exposes them as
 * Compose state. Every remembered state is keyed on those three values, so changing any of them
 * starts from fresh state. A LaunchedEffect sends the request, decodes the reply into resident
 * care entries and flattens their task lists into one list. A decoding failure or a request
 * failure sets an error message instead. In inspection mode the mock list is shown and no request
 * is sent.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalInspectionMode
import com.zalrolin.healthcall.healthcall.data.datasource.techListMock
import com.zalrolin.healthcall.healthcall.data.model.ResidentCareResponse
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import kotlinx.serialization.builtins.ListSerializer

@Composable
fun rememberTabletPlannedTechList(
    smartphoneUuid: String,
    roomNumber: String,
    residentId: String
): TabletPlannedTechListState {
    val isPreview = LocalInspectionMode.current
    val techs = remember(smartphoneUuid, roomNumber, residentId) {
        mutableStateOf(if (isPreview) techListMock else emptyList())
    }
    // Starts false in preview so the mock list shows without a spinner; otherwise it stays true
    // until one of the callbacks ends the load.
    val loading = remember(smartphoneUuid, roomNumber, residentId) { mutableStateOf(!isPreview) }
    val error = remember(smartphoneUuid, roomNumber, residentId) { mutableStateOf<String?>(null) }
    // Bumped by retry() to relaunch the effect below with the same parameters
    val retryAttempt = remember(smartphoneUuid, roomNumber, residentId) { mutableIntStateOf(0) }

    // The retry counter is a key, so bumping it cancels and relaunches this block even when the
    // three parameters are unchanged.
    LaunchedEffect(smartphoneUuid, roomNumber, residentId, retryAttempt.intValue) {
        if (isPreview) return@LaunchedEffect
        loading.value = true
        error.value = null
        // Clearing first keeps a retry from showing the previous tasks under the spinner.
        techs.value = emptyList()

        GroovitApiClient.plannedCare(
            smartphoneUuid,
            roomNumber,
            residentId,
            { response ->
                runCatching {
                    // Two entries holding 2 and 3 tasks give one list of 5; a malformed body goes
                    // to onFailure and leaves techs empty.
                    GroovitApiClient.json.decodeFromString(
                        ListSerializer(ResidentCareResponse.serializer()),
                        response
                    ).flatMap { it.techList }
                }.onSuccess {
                    techs.value = it
                }.onFailure {
                    error.value = "Réponse des tâches de maintenance invalide : ${it.message}"
                }
                // Runs after either branch, so loading ends whether or not the body decoded.
                loading.value = false
            },
            { failure ->
                Log.e("TabletPlannedTech", "Chargement des tâches de maintenance impossible : $failure")
                // The user sees fixed text; the failure detail goes only to the log.
                error.value = "Impossible de charger les tâches de maintenance. Vérifiez la connexion puis réessayez."
                loading.value = false
            }
        )
    }

    // Reading the values here makes callers recompose on any change; retry changes the counter,
    // not this snapshot.
    return TabletPlannedTechListState(
        techs = techs.value,
        isLoading = loading.value,
        error = error.value,
        retry = { retryAttempt.intValue += 1 }
    )
}
