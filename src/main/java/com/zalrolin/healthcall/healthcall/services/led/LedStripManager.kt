/*
 * Exposes LED strip commands as suspend functions over one shared LedStripController. Every call
 * goes through execute, so commands run one at a time on the IO dispatcher behind a mutex.
 * Concurrent callers wait their turn instead of interleaving. turnOffAsync lets non-suspending
 * code start a turnOff without waiting for it.
 */
package com.zalrolin.healthcall.healthcall.services.led

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object LedStripManager {
    private val controller = LedStripController()
    /**
     * Held for the whole controller call, so a second command suspends until the first returns.
     * Mutex is not reentrant, so a command must not call back into this object.
     */
    private val commandMutex = Mutex()
    /**
     * SupervisorJob keeps one failed background turnOff from cancelling the scope, so later
     * turnOffAsync calls still launch.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun setSolid(
        color: LedStripColor,
        durationSeconds: Int = 0,
        brightness: Int = 255
    ): LedStripResult = execute { it.setSolid(color, durationSeconds, brightness) }

    suspend fun setRgb(
        red: Int,
        green: Int,
        blue: Int,
        durationSeconds: Int = 0
    ): LedStripResult = execute { it.setRgb(red, green, blue, durationSeconds) }

    suspend fun turnOff(): LedStripResult = execute { it.turnOff() }

    suspend fun turnOffChannels(channels: Array<LedStripChannel>): LedStripResult =
        execute { it.turnOffChannels(*channels) }

    suspend fun flash(periodTenthsOfSecond: Int): LedStripResult =
        execute { it.flash(periodTenthsOfSecond) }

    suspend fun randomFlash(durationSeconds: Int = 0): LedStripResult =
        execute { it.randomFlash(durationSeconds) }

    suspend fun breathe(channel: LedStripChannel, cycleSeconds: Int): LedStripResult =
        execute { it.breathe(channel, cycleSeconds) }

    suspend fun startBreathingCycle(cycleSeconds: Int): LedStripResult =
        execute { it.startBreathingCycle(cycleSeconds) }

    suspend fun stopBreathingCycle(): LedStripResult =
        execute { it.stopBreathingCycle() }

    suspend fun restoreDefaultMode(): LedStripResult =
        execute { it.restoreDefaultMode() }

    suspend fun getStatus(): LedStripQueryResult =
        execute { it.getStatus() }

    suspend fun getHelp(): LedStripQueryResult =
        execute { it.getHelp() }

    /**
     * Returns at once and discards the LedStripResult, so the caller never learns whether the
     * turn-off failed.
     */
    fun turnOffAsync() {
        backgroundScope.launch {
            turnOff()
        }
    }

    // Runs one controller command at a time on the IO dispatcher.
    private suspend fun <T> execute(command: (LedStripController) -> T): T =
        withContext(Dispatchers.IO) {
            commandMutex.withLock {
                command(controller)
            }
        }
}
