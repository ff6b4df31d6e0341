/*
 * Sets the LED strip to solid blue through LedStripManager and returns its LedStripResult to the
 * caller.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import com.zalrolin.healthcall.healthcall.services.led.LedStripColor
import com.zalrolin.healthcall.healthcall.services.led.LedStripManager
import com.zalrolin.healthcall.healthcall.services.led.LedStripResult

internal suspend fun setBlueLed(): LedStripResult {
    return LedStripManager.setSolid(LedStripColor.BLUE)
}
