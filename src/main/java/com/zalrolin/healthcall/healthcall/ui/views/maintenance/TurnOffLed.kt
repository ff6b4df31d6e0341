/*
 * Switches the LED strip off through LedStripManager and returns the resulting LedStripResult.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import com.zalrolin.healthcall.healthcall.services.led.LedStripManager
import com.zalrolin.healthcall.healthcall.services.led.LedStripResult

internal suspend fun turnOffLed(): LedStripResult {
    return LedStripManager.turnOff()
}
