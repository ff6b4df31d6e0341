/*
 * Exposes battery readings pushed by BatteryStatusManager as StateFlows for the UI. It registers
 * itself as a listener on creation and unregisters in onCleared, so the manager stops holding it
 * afterwards.
 */
package com.zalrolin.healthcall.healthcall.ui

import androidx.lifecycle.ViewModel

import com.zalrolin.healthcall.healthcall.data.managers.BatteryStatusManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BatteryStatusViewModel : ViewModel(), BatteryStatusManager.BatteryStatusListener {
    /**
     * Starts at 100 percent and not charging until the first callback arrives.
     */
    private val _batteryStatus = MutableStateFlow(BatteryStatus(percentage = 100, isCharging = false))
    val batteryStatus: StateFlow<BatteryStatus> = _batteryStatus.asStateFlow()
    private val _isLowBattery = MutableStateFlow(false)
    val isLowBattery = _isLowBattery.asStateFlow()

    init {
        BatteryStatusManager.registerListener(this)
    }

    override fun onBatteryStatusChanged(batteryPercent: Int, isCharging: Boolean) {
        _batteryStatus.value = BatteryStatus(percentage = batteryPercent, isCharging = isCharging)
        // Low means strictly below 30: 29 gives true, while 30 gives false.
        _isLowBattery.value = _batteryStatus.value.percentage < 30
    }

    override fun onCleared() {
        BatteryStatusManager.unregisterListener(this)
        super.onCleared()
    }
}
