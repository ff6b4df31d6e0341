/*
 * Copies the diagnostic events to the clipboard as plain text, one event per line, then clears the
 * preparing flag and sets the status message.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalrolin.healthcall.healthcall.utils.DiagnosticEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyDiagnosticLog(
    context: Context,
    events: MutableState<List<DiagnosticEvent>>,
    isPreparingCopy: MutableState<Boolean>,
    copyStatus: MutableState<String>,
) {
    // The join runs on Dispatchers.Default, off the caller's thread. An empty list gives an empty
    // clip.
    val text = withContext(Dispatchers.Default) {
        events.value.joinToString(separator = "\n") { it.asText() }
    }
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Journal Healthcall", text))
    // This line is reached only after the clip is set, so an exception before it leaves the flag
    // true.
    isPreparingCopy.value = false
    copyStatus.value = "Journal copié."
}
