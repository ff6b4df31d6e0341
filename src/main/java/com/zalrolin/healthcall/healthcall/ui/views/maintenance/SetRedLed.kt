/*
 * Sets the LED strip to solid red through LedStripManager and returns its LedStripResult to the
 * caller.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import com.zalrolin.healthcall.healthcall.services.led.LedStripColor
import com.zalrolin.healthcall.healthcall.services.led.LedStripManager
import com.zalrolin.healthcall.healthcall.services.led.LedStripResult

internal suspend fun setRedLed(): LedStripResult {
    return LedStripManager.setSolid(LedStripColor.RED)
}
