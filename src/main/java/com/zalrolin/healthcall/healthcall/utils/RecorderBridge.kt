/*
 * Keeps a recorder-active flag in shared preferences and sends each change as a broadcast limited
 * to one other package. It also holds a StopAndDump callback that other code assigns and clear()
 * resets. isRecordingActive reads only the stored flag, so it reflects the last
 * updateRecordingState call.
 */
package com.zalrolin.healthcall.healthcall.utils

import android.content.Context
import android.content.Intent
import android.util.Log
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper

object RecorderBridge {

    /**
     * Volatile so an assignment made on one thread is seen by reads on other threads.
     */
    @Volatile
    var stopAndDumpWav: StopAndDump? = null

    /**
     * A null from the helper counts as not recording.
     */
    fun isRecordingActive(): Boolean =
        SharedPreferenceHelper.getBoolean(
            PREF_KEY, false
        ) ?: false

    fun updateRecordingState(context: Context, isRecording: Boolean) {
        // The flag is saved before the broadcast, so a failed send still leaves the new state
        // stored.
        SharedPreferenceHelper.saveBoolean(
            PREF_KEY, isRecording
        )
        notifyTrampoline(
            context, isRecording
        )
    }

    private fun notifyTrampoline(context: Context, isRecording: Boolean) {
        val intent = Intent(ACTION_RECORDER_STATE).apply {
            // setPackage limits delivery to receivers inside that single package.
            setPackage(TRAMPOLINE_PACKAGE)
            putExtra(
                EXTRA_IS_RECORDING, isRecording
            )
        }
        try {
            context.sendBroadcast(intent)
        } catch (t: Throwable) {
            Log.w("RecorderBridge", "Unable to notify trampoline about recorder state", t)
        }
    }

    fun clear() {
        stopAndDumpWav = null
    }

    private const val PREF_KEY = "careAiRecorderActive"
    private const val ACTION_RECORDER_STATE = "com.zalrolin.healthcall.intent.CARE_AI_RECORDER_STATE"
    private const val TRAMPOLINE_PACKAGE = "com.zalrolin.healthcall_trampoline"
    const val EXTRA_IS_RECORDING = "extra_isRecording"
}
