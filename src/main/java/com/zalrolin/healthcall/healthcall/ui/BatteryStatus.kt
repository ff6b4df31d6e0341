/*
 * Holds one battery reading: charge percentage and charging flag.
 */
package com.zalrolin.healthcall.healthcall.ui

data class BatteryStatus(
    val percentage: Int,
    val isCharging: Boolean
)
