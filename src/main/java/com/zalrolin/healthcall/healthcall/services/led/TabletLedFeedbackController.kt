/*
 * Drives the LED strip from two lasting flags, a backup alert and an identity prompt, and from
 * short presence flashes. Each setter stores its flag, cancels any running flash and launches a
 * render in the given scope. In that render the backup alert wins over the prompt. A presence
 * flash is refused while either flag is set. After its delay, the flash turns the strip off only
 * if no flag was raised in the meantime.
 */
package com.zalrolin.healthcall.healthcall.services.led

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Aggrége les sources d'alerte prioritaires et les retours temporaires de
 * présence sur le ruban LED pour éviter qu'une tâche superficielle écrase un
 * état durable lié à la sécurité.
 */
class TabletLedFeedbackController(private val scope: CoroutineScope) {

    private var isBackupAlertActive = false
    private var isIdentityPromptActive = false
    private var presenceFeedbackJob: Job? = null

    fun setBackupAlertActive(isActive: Boolean) {
        isBackupAlertActive = isActive
        presenceFeedbackJob?.cancel()
        scope.launch {
            renderPersistentState()
        }
    }

    fun setIdentityPromptActive(isActive: Boolean) {
        isIdentityPromptActive = isActive
        presenceFeedbackJob?.cancel()
        scope.launch {
            renderPersistentState()
        }
    }

    fun showPresenceFeedback(isPresent: Boolean, durationMillis: Long) {
        if (isBackupAlertActive || isIdentityPromptActive) {
            return
        }

        presenceFeedbackJob?.cancel()
        presenceFeedbackJob = scope.launch {
            LedStripManager.setSolid(
                if (isPresent)
                    LedStripColor.GREEN
                else
                    LedStripColor.RED,
                0
            )
            delay(durationMillis)

            // Rechecked after the delay because a flag set during the flash must keep its colour
            // instead of being switched off.
            if (!isBackupAlertActive && !isIdentityPromptActive) {
                LedStripManager.turnOff()
            }
        }
    }

    private suspend fun renderPersistentState() {
        when {
            // When both flags are set, the strip stays red.
            isBackupAlertActive -> LedStripManager.setSolid(LedStripColor.RED, 0)
            isIdentityPromptActive -> LedStripManager.setSolid(LedStripColor.CYAN, 0)
            else -> LedStripManager.turnOff()
        }
    }

    fun dispose() {
        presenceFeedbackJob?.cancel()
        LedStripManager.turnOffAsync()
    }
}
