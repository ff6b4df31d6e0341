/*
 * Compose DisposableEffect cleanup that, on leaving the composition, detaches a lifecycle observer
 * from its owner and then stops the optional badge reader.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.zalrolin.healthcall.healthcall.services.nfc.NfcBadgeReader

internal class NfcBadgeDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
    private val nfcBadgeReader: NfcBadgeReader?
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        // With no reader, only the observer removal takes effect.
        nfcBadgeReader?.stop()
    }
}
