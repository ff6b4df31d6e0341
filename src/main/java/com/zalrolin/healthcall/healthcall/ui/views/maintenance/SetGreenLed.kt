/*
 * Sets the LED strip to solid green by delegating to LedStripManager and passes its LedStripResult
 * back unchanged.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import com.zalrolin.healthcall.healthcall.services.led.LedStripColor
import com.zalrolin.healthcall.healthcall.services.led.LedStripManager
import com.zalrolin.healthcall.healthcall.services.led.LedStripResult

internal suspend fun setGreenLed(): LedStripResult {
    return LedStripManager.setSolid(LedStripColor.GREEN)
}
