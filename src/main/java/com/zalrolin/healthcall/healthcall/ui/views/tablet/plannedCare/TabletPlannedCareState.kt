/*
 * Loads the planned cares for one smartphone, room and resident into Compose state and returns
 * them as a TabletPlannedCareListState. Every state holder is keyed on the three identifiers, so
 * changing any of them resets the state and relaunches the effect. Retry bumps a counter that is
 * also an effect key. In inspection mode, mock cares are shown and no request is made. The API
 * client callbacks write cares, error and isLoading.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalInspectionMode
import com.zalrolin.healthcall.healthcall.data.datasource.careListMock
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.ResidentCareResponse
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import kotlinx.serialization.builtins.ListSerializer

@Composable
internal fun rememberTabletPlannedCareList(
    smartphoneUuid: String,
    roomNumber: String,
    residentId: String
): TabletPlannedCareListState {
    val isPreview = LocalInspectionMode.current
    var cares by remember(smartphoneUuid, roomNumber, residentId) {
        mutableStateOf(if (isPreview) careListMock else emptyList<Care>())
    }
    var isLoading by remember(smartphoneUuid, roomNumber, residentId) { mutableStateOf(!isPreview) }
    var error by remember(smartphoneUuid, roomNumber, residentId) { mutableStateOf<String?>(null) }
    // Incremented by retry to relaunch the loading effect
    var retryCount by remember(smartphoneUuid, roomNumber, residentId) { mutableIntStateOf(0) }

    LaunchedEffect(smartphoneUuid, roomNumber, residentId, retryCount) {
        if (isPreview) return@LaunchedEffect
        isLoading = true
        error = null
        // Clearing the old list and error before each request makes a retry show an empty, loading
        // screen instead of stale cares.
        cares = emptyList()
        GroovitApiClient.plannedCare(
            uuid = smartphoneUuid,
            roomNumber = roomNumber,
            residentId = residentId,
            onSuccess = { responseBody ->
                runCatching {
                    // The body is a list of resident responses whose care lists are flattened into
                    // one, so two residents with three cares each give six items. A decode failure
                    // sets error and leaves the list empty.
                    GroovitApiClient.json.decodeFromString(ListSerializer(ResidentCareResponse.serializer()), responseBody)
                        .flatMap { it.careList }
                }
                    .onSuccess { cares = it }
                    .onFailure { error = "Réponse des tâches invalide : ${it.message}" }
                isLoading = false
            },
            onError = {
                Log.e("TabletPlannedCare", "Chargement de la feuille de route impossible : $it")
                error = "Impossible de charger les tâches. Vérifiez la connexion puis réessayez."
                isLoading = false
            }
        )
    }

    return TabletPlannedCareListState(cares, isLoading, error) { retryCount++ }
}
