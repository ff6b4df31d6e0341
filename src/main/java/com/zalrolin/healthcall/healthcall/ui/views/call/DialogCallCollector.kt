/*
 * Routes a batch of dialog entities: exactly one entity opens the action screen directly, while
 * any other count, including zero, is stored in the state.
 */
package com.zalrolin.healthcall.healthcall.ui.views.call

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.ui.views.action.ActionActivity

internal suspend fun MutableState<List<Entity>>.collectDialogCalls(
    context: Context,
    list: List<Entity>
) {
    if (list.size == 1) {
        list.first().let {
            ActionActivity.startActivity(
                context,
                it,
                "Dialog Call launched effect"
            )
        }
    } else {
        // Replaces the previous list, even with an empty one, and readers of this state recompose.
        value = list
    }
}
