package com.zalrolin.healthcall.healthcall.ui.views.roadmapList

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result for cases with nothing to release. dispose deliberately does nothing.
 */
class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {

    }
}
