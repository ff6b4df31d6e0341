/*
 * Turns changes in the observed call list into reading acknowledgments posted through the
 * repository, one post per distinct list.
 */
package com.zalrolin.healthcall.healthcall.ui.views.call

import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.zalrolin.healthcall.healthcall.data.model.Call
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import kotlinx.coroutines.flow.collectLatest

// Acknowledges reading of the displayed calls each time the list changes
internal suspend fun acknowledgeCallsReading(callsState: State<List<Call>>) {
    // Emits the current list at once, then again only when a snapshot change gives an unequal
    // list; this collection never completes on its own, so the caller stays suspended until
    // cancelled.
    snapshotFlow { callsState.value }
        .collectLatest { list ->
            Log.i("HealthCallDEV", "Envoi lecture en cours (${list.size} calls)")
            // An empty list is still posted.
            GroovitRepository.postCallsReadingAcknowledgment(list)
        }
}
