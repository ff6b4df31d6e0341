/*
 * Turns the LED strip solid green through LedStripManager and logs the outcome under the
 * Maintenance tag; it is suspend, so it needs a coroutine.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import android.util.Log
import com.zalrolin.healthcall.healthcall.services.led.LedStripColor
import com.zalrolin.healthcall.healthcall.services.led.LedStripManager
import com.zalrolin.healthcall.healthcall.services.led.LedStripResult

internal suspend fun sendNfcBadgeFeedback() {
    when (val result = LedStripManager.setSolid(LedStripColor.GREEN, 5)) {
        LedStripResult.Success -> {
            Log.i("Maintenance", "NFC badge feedback sent")
        }

        is LedStripResult.Failure -> {
            // Only the failure branch carries a message, and it goes into the warning log.
            Log.w("Maintenance", "NFC badge feedback failed: ${result.message}")
        }
    }
}
