/*
 * Loads the tablet's action buttons for every visible staff and resident pair and exposes them to
 * Compose as one merged list. A keyed LaunchedEffect makes one getButtonList call per pair and
 * groups the decoded replies by resident. When the last reply arrives, it merges each resident's
 * staff lists and then combines the residents. A second effect bumps a counter every ten seconds
 * to rerun the load, and retry or requestRefresh bump another counter. A shared request sequence
 * drops replies from superseded runs, and completedRefreshRequestId reports which manual refresh
 * has finished.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.actions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalInspectionMode
import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability
import com.zalrolin.healthcall.healthcall.data.model.ActionButtonItem
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer
import java.util.concurrent.atomic.AtomicLong

/**
 * Snapshot handed to the UI; requestRefresh returns an id that completedRefreshRequestId reaches
 * or passes once that refresh, or a later one, has finished.
 */
data class TabletActionListState(
    val actions: List<TabletActionAvailability> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val completedRefreshRequestId: Long = 0L,
    val retry: () -> Unit = {},
    val requestRefresh: () -> Long = { 0L },
)

@Composable
fun rememberTabletActionList(
    tabletUuid: String,
    clientNumber: String,
    personnelCodes: List<String>,
    residentIds: List<String>,
    canLoadActions: Boolean,
    previewActions: List<TabletActionAvailability>,
): TabletActionListState {
    val isPreview = LocalInspectionMode.current
    // Blanks, duplicates and order are removed so the remember and effect keys stay equal for the
    // same set: ["b", "a", "a", ""] becomes ["a", "b"].
    val visibleStaffIds = personnelCodes.filter(String::isNotBlank).distinct().sorted()
    val visibleResidentIds = residentIds.filter(String::isNotBlank).distinct().sorted()
    // Every state below is keyed on the same inputs, so a new tablet, client, staff set or
    // resident set resets it; in preview the list starts as previewActions and counts as loaded.
    val actions = remember(tabletUuid, clientNumber, canLoadActions, visibleStaffIds, visibleResidentIds) {
        mutableStateOf(if (isPreview) previewActions else emptyList())
    }
    val hasCompletedInitialLoad = remember(tabletUuid, clientNumber, canLoadActions, visibleStaffIds, visibleResidentIds) {
        mutableStateOf(isPreview)
    }
    val isLoading = remember(tabletUuid, clientNumber, canLoadActions, visibleStaffIds, visibleResidentIds) {
        mutableStateOf(!isPreview && canLoadActions)
    }
    val error = remember(tabletUuid, clientNumber, canLoadActions, visibleStaffIds, visibleResidentIds) {
        mutableStateOf<String?>(null)
    }
    val refreshRequestId = remember(tabletUuid, clientNumber, canLoadActions, visibleStaffIds, visibleResidentIds) {
        mutableIntStateOf(0)
    }
    val automaticRefreshRequestId = remember(tabletUuid, clientNumber, canLoadActions, visibleStaffIds, visibleResidentIds) {
        mutableIntStateOf(0)
    }
    val appliedRefreshRequestId = remember(tabletUuid, clientNumber, canLoadActions, visibleStaffIds, visibleResidentIds) {
        mutableLongStateOf(0L)
    }
    val completedRefreshRequestId = remember(tabletUuid, clientNumber, canLoadActions, visibleStaffIds, visibleResidentIds) {
        mutableLongStateOf(0L)
    }
    // Keyed only on tablet and client, so the sequence keeps rising across staff or resident
    // changes and an older run's id never matches a newer one.
    val requestSequence = remember(tabletUuid, clientNumber) {
        AtomicLong(0)
    }

    LaunchedEffect(tabletUuid, clientNumber, visibleStaffIds, visibleResidentIds, canLoadActions, refreshRequestId.intValue, automaticRefreshRequestId.intValue) {
        if (isPreview) return@LaunchedEffect

        // Callbacks compare this id with the current sequence, so replies to a run that has since
        // been replaced are ignored.
        val requestId = requestSequence.incrementAndGet()
        // Captures the manual refresh id in effect when this run started; that is the id the run
        // marks completed when it finishes.
        val requestedRefreshId = appliedRefreshRequestId.longValue
        // Nothing may be loaded: the list is cleared, but the captured refresh id is still marked
        // completed so completedRefreshRequestId keeps advancing.
        if (!canLoadActions) {
            actions.value = emptyList()
            isLoading.value = false
            error.value = null
            completedRefreshRequestId.longValue = maxOf(completedRefreshRequestId.longValue, requestedRefreshId)
            return@LaunchedEffect
        }

        // After the first successful load, refreshes keep the current list on screen without a
        // spinner; before it, the list is emptied and isLoading is set.
        isLoading.value = !hasCompletedInitialLoad.value
        error.value = null
        if (!hasCompletedInitialLoad.value) actions.value = emptyList()
        // Without personnel codes or residents, query once with a null placeholder.
        val codesToQuery = visibleStaffIds.takeIf { it.isNotEmpty() } ?: listOf<String?>(null)
        // One request per staff and resident pair: 2 codes and 3 residents give 6 requests, and
        // with both lists empty a single request is made with both null.
        val residentIdsToQuery = visibleResidentIds.takeIf { it.isNotEmpty() } ?: listOf<String?>(null)
        // Replies grouped by resident id in first-seen order, so staff results are merged per
        // resident before residents are combined.
        val responsesByResident = linkedMapOf<String?, MutableList<List<ActionButtonItem>>>()
        val failures = mutableListOf<String>()
        var pendingRequests = codesToQuery.size * residentIdsToQuery.size

        fun finishRequest(requestedAutomaticRefreshId: Long, finishedRequestId: Long) {
            // Stale finishes are dropped; results are applied only when the last of this run's
            // requests has answered.
            if (finishedRequestId != requestSequence.get()) return
            pendingRequests -= 1
            if (pendingRequests == 0) {
                // Any failed pair fails the whole run; the error and empty list appear only before
                // the first success, otherwise the previous list stays.
                if (failures.isNotEmpty()) {
                    if (!hasCompletedInitialLoad.value) {
                        actions.value = emptyList()
                        error.value = "Impossible de charger les autorisations des collaborateurs présents."
                    }
                } else {
                    // Staff lists per resident are merged first, enabled if any staff allows it,
                    // then residents are merged, enabled if any resident allows it, with counts
                    // summed.
                    actions.value = mergeTabletActionListsByResident(
                        responsesByResident.values.map(::mergeTabletActionLists)
                    )
                    hasCompletedInitialLoad.value = true
                }
                isLoading.value = false
                // Advanced on failure too; maxOf keeps the value from decreasing.
                completedRefreshRequestId.longValue = maxOf(
                    completedRefreshRequestId.longValue,
                    requestedAutomaticRefreshId
                )
            }
        }

        codesToQuery.forEach { personnelId ->
            residentIdsToQuery.forEach { residentId ->
                GroovitTabletApiClient.getButtonList(
                    tabletUuid,
                    clientNumber,
                    personnelId,
                    residentId,
                    { body ->
                        if (requestId == requestSequence.get()) {
                            // A body that fails to decode counts as a failure for the run, just
                            // like a transport error.
                            runCatching {
                                GroovitApiClient.json.decodeFromString(
                                    ListSerializer(ActionButtonItem.serializer()),
                                    body
                                )
                            }
                                .onSuccess { responsesByResident.getOrPut(residentId, ::mutableListOf).add(it) }
                                .onFailure { failures.add("Réponse invalide") }
                            finishRequest(requestedRefreshId, requestId)
                        }
                    },
                    { message ->
                        if (requestId == requestSequence.get()) {
                            failures.add(message)
                            finishRequest(requestedRefreshId, requestId)
                        }
                    }
                )
            }
        }
    }

    // Not started in preview or when loading is disallowed; the ten-second timer restarts whenever
    // the inputs change and stops when the composable leaves.
    LaunchedEffect(tabletUuid, clientNumber, visibleStaffIds, visibleResidentIds, canLoadActions) {
        if (isPreview || !canLoadActions) return@LaunchedEffect
        while (true) {
            delay(ActionListAutoRefreshDelayMillis)
            automaticRefreshRequestId.intValue += 1
        }
    }

    // Bumps both counters: the int one relaunches the load effect, and the long one is what the
    // next run records as its refresh id.
    val refresh = remember(appliedRefreshRequestId, refreshRequestId) {
        {
            appliedRefreshRequestId.longValue += 1
            refreshRequestId.intValue += 1
        }
    }
    val refreshAndGetRequestId = remember(appliedRefreshRequestId, refreshRequestId) {
        {
            appliedRefreshRequestId.longValue += 1
            refreshRequestId.intValue += 1
            // Starting from 0, this returns 1, the run captures 1 and on finishing sets
            // completedRefreshRequestId to maxOf(0, 1) = 1; two quick calls return 1 and 2, and
            // reaching 2 also covers 1.
            appliedRefreshRequestId.longValue
        }
    }
    
    return TabletActionListState(
        actions = actions.value,
        isLoading = isLoading.value,
        error = error.value,
        completedRefreshRequestId = completedRefreshRequestId.longValue,
        retry = refresh,
        requestRefresh = refreshAndGetRequestId
    )
}

/**
 * Pause between automatic reloads of the action list.
 */
private const val ActionListAutoRefreshDelayMillis = 10_000L

/**
 * Merges one resident's replies from several staff, grouping buttons by id and keeping the first
 * enabled copy; a button is disabled only if every copy is, takes the highest count and the first
 * non-blank message. Staff A, disabled with count 2 and message "x", plus staff B, enabled with
 * count 5, give B's copy, enabled, with count 5 and message "x".
 */
fun mergeTabletActionLists(actionLists: List<List<ActionButtonItem>>): List<TabletActionAvailability> =
    actionLists
        .flatten()
        .groupBy { it.id }
        .map { (_, sameButtons) ->
            val selected = sameButtons.firstOrNull { !it.disabled } ?: sameButtons.first()
            val enabled = sameButtons.any { !it.disabled }
            selected.copy(
                disabled = !enabled,
                count = sameButtons.maxOf(ActionButtonItem::count),
                messageDisabled = sameButtons
                    .firstNotNullOfOrNull { it.messageDisabled.ifBlank { null } }
                    .orEmpty()
            ).toTabletActionAvailability()
        }

/**
 * Same grouping across residents, but counts are summed, so 2 for one resident and 3 for another
 * give 5; the other availability fields come from the selected copy.
 */
fun mergeTabletActionListsByResident(residentActionLists: List<List<TabletActionAvailability>>): List<TabletActionAvailability> =
    residentActionLists
        .flatten()
        .groupBy { it.button.id }
        .map { (_, sameButtons) ->
            val selected = sameButtons.firstOrNull { !it.button.disabled } ?: sameButtons.first()
            val availableResidents = sameButtons.filter { !it.button.disabled }
            val enabled = availableResidents.isNotEmpty()
            selected.copy(
                button = selected.button.copy(
                    disabled = !enabled,
                    count = sameButtons.sumOf { it.button.count },
                    messageDisabled = sameButtons
                        .firstNotNullOfOrNull { it.button.messageDisabled.ifBlank { null } }
                        .orEmpty()
                )
            )
        }
