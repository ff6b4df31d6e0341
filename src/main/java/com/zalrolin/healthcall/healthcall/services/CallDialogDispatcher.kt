/*
 * Hands entity lists from any caller to every collector of dialogCallFlow, without replay, so a
 * list sent while nobody collects is lost.
 */
package com.zalrolin.healthcall.healthcall.services

import com.zalrolin.healthcall.healthcall.data.model.Entity
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object CallDialogDispatcher {
    private val _dialogCallFlow = MutableSharedFlow<List<Entity>>(
        extraBufferCapacity = 1
    )
    val dialogCallFlow: SharedFlow<List<Entity>> = _dialogCallFlow.asSharedFlow()

    fun sendDialogCall(entityList: List<Entity>) {
        // tryEmit never suspends; if a slow collector still holds the one buffer slot, this list
        // is dropped.
        _dialogCallFlow.tryEmit(entityList)
    }
}
