/*
 * Wraps a TabletLedFeedbackController as a Compose DisposableEffect result, so that leaving the
 * composition calls the controller's dispose.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

import androidx.compose.runtime.DisposableEffectResult
import com.zalrolin.healthcall.healthcall.services.led.TabletLedFeedbackController

internal class LedFeedbackDisposableEffect(
    private val ledFeedbackController: TabletLedFeedbackController
) : DisposableEffectResult {
    override fun dispose() {
        ledFeedbackController.dispose()
    }
}
