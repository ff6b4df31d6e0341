package com.zalrolin.healthcall.healthcall.ui.views.roadmapList

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver, private val model: RoadmapListViewModel) : DisposableEffectResult {
    /**
     * Removes the lifecycle observer and stops the model's auto-refresh together when the effect
     * is disposed.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        model.stopAutoRefresh()
    }
}
