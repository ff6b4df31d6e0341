/*
 * Forwards stop requests to whichever handler is installed in stopAndDump; with none installed, or
 * after clear(), stop fails with IllegalStateException.
 */
package com.zalrolin.healthcall.healthcall.ui.views.careAi

class AudioRecorderController {
    var stopAndDump: ((onSuccess: (path: String) -> Unit, onError: (Throwable) -> Unit) -> Unit)? =
        null

    fun stop(onSuccess: (path: String) -> Unit, onError: (Throwable) -> Unit) {
        stopAndDump?.invoke(onSuccess, onError) ?: onError(IllegalStateException("Recorder is not ready"))
    }

    fun clear() { stopAndDump = null }
}
