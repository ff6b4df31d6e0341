package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import androidx.compose.runtime.DisposableEffectResult
import com.zalrolin.healthcall.healthcall.services.nfc.NfcBadgeReader

private class NfcBadgeReaderDisposable(
    val nfcBadgeReader: NfcBadgeReader?,
) : DisposableEffectResult {

    /**
     * Stops the reader when the effect leaves composition. A null reader makes this a no-op.
     */
    override fun dispose() {
        nfcBadgeReader?.stop()
    }
}
