/*
 * Routes a list of entities: exactly one opens ActionActivity directly, and any other count is
 * handed to the dialog state.
 */
package com.zalrolin.healthcall.healthcall.ui.views.roadmapList

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.ui.views.action.ActionActivity

suspend fun dialogCallLaunchedEffect(context: Context, dialogCall: MutableState<List<Entity>>, list: List<Entity>) {
    if (list.size == 1) {
        ActionActivity.startActivity(
            context,
            list.first(),
            "Dialog Call launched effect"
        )
    } else {
        // Zero entities also land here, replacing the dialog state with an empty list.
        dialogCall.value = list
    }
}
