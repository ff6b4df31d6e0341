/*
 * Drives an LED strip over a serial port through native open, write, read and close calls, turning
 * each request into text commands. Every public method is synchronized, and every method that
 * changes the light first stops any running breathing cycle. All output goes through send, which
 * opens the port lazily via ensureOpen and closes it after a failed write so the next command
 * reopens it. Most lighting modes switch every channel off, pause, then send their own commands
 * with short gaps, while queries send one command, wait and read a single reply. A background
 * thread can cycle breathing through the channels, taking the same lock for each send.
 */
package com.zalrolin.healthcall.healthcall.services.led

import android.os.SystemClock
import android.system.OsConstants
import android.util.Log

class LedStripController : AutoCloseable {
    /**
     * Holds the open descriptor, or NOT_OPEN when closed; ensureOpen sets it on demand and close
     * resets it.
     */
    private var fileDescriptor = NOT_OPEN
    private var breathingCycleThread: Thread? = null

    /**
     * Volatile because the breathing thread reads it outside the lock while synchronized methods
     * clear it.
     */
    @Volatile
    private var breathingCycleRunning = false

    @Synchronized
    fun setSolid(color: LedStripColor, durationSeconds: Int = 0, brightness: Int = MAX_BRIGHTNESS): LedStripResult {
        // Scales each component linearly with integer division, e.g. YELLOW at brightness 128
        // gives 252*128/255 = 126, 217*128/255 = 108 and 0.
        return setRgb(
            red = color.red * brightness / MAX_BRIGHTNESS,
            green = color.green * brightness / MAX_BRIGHTNESS,
            blue = color.blue * brightness / MAX_BRIGHTNESS,
            durationSeconds = durationSeconds,
        )
    }

    @Synchronized
    fun setRgb(red: Int, green: Int, blue: Int, durationSeconds: Int = 0): LedStripResult {
        // Rejects negative durations and any level outside 0..255 before touching the port or the
        // breathing cycle.
        if (durationSeconds < 0 || listOf(red, green, blue).any { it !in 0..MAX_BRIGHTNESS }) {
            return LedStripResult.Failure("Paramètres de LED invalides")
        }

        stopBreathingCycleInternal()
        // Sends one KEEP command per channel, all with the same duration and each with that
        // channel's own level.
        return sendAfterTurningOff(
            listOf(
                "KEEP:RED:$durationSeconds:$red",
                "KEEP:GREEN:$durationSeconds:$green",
                "KEEP:BLUE:$durationSeconds:$blue",
            ),
        )
    }

    @Synchronized
    fun turnOff(): LedStripResult {
        stopBreathingCycleInternal()
        return send(TURN_OFF_COMMAND)
    }

    @Synchronized
    fun turnOffChannels(vararg channels: LedStripChannel): LedStripResult {
        if (channels.isEmpty()) {
            return LedStripResult.Failure("Aucune couleur à éteindre")
        }

        stopBreathingCycleInternal()
        // Joins protocol names with commas, so RED and BLUE give CLOSE:RED,BLUE.
        return send("CLOSE:${channels.joinToString(",") { it.protocolName }}")
    }

    @Synchronized
    fun flash(periodTenthsOfSecond: Int): LedStripResult {
        if (periodTenthsOfSecond < 1) {
            return LedStripResult.Failure("La période de clignotement doit être d’au moins 0,1 seconde")
        }

        stopBreathingCycleInternal()
        // The period is sent in seconds as a float: 15 tenths becomes FLASH:1.5, 10 becomes
        // FLASH:1.0.
        return sendAfterTurningOff(listOf("FLASH:${periodTenthsOfSecond / 10f}"))
    }

    @Synchronized
    fun randomFlash(durationSeconds: Int = 0): LedStripResult {
        if (durationSeconds < 0) {
            return LedStripResult.Failure("La durée ne peut pas être négative")
        }

        stopBreathingCycleInternal()
        return sendAfterTurningOff(listOf("CRAZY:$durationSeconds"))
    }

    @Synchronized
    fun breathe(channel: LedStripChannel, cycleSeconds: Int): LedStripResult {
        if (cycleSeconds < MIN_BREATHING_CYCLE_SECONDS) {
            return LedStripResult.Failure("Le cycle de respiration doit être d’au moins 2 secondes")
        }

        stopBreathingCycleInternal()
        return sendAfterTurningOff(listOf("LIVE:${channel.protocolName}:$cycleSeconds"))
    }

    @Synchronized
    fun startBreathingCycle(cycleSeconds: Int): LedStripResult {
        if (cycleSeconds < MIN_BREATHING_CYCLE_SECONDS) {
            return LedStripResult.Failure("Le cycle de respiration doit être d’au moins 2 secondes")
        }

        stopBreathingCycleInternal()
        // Only the turn-off is sent here; the thread sends every LIVE command itself.
        val setupResult = send(TURN_OFF_COMMAND)
        if (setupResult is LedStripResult.Failure) {
            return setupResult
        }

        // Set before the thread starts so its loop runs; the delay below is 4000 ms for the
        // 2-second minimum and cycleSeconds*1000+500 otherwise, e.g. 5500 ms for a 5-second cycle.
        breathingCycleRunning = true
        // Wait a full cycle plus a short margin before moving on to the next channel
        val colorSwitchDelayMillis =
            (cycleSeconds * 1_000L) + if (cycleSeconds == MIN_BREATHING_CYCLE_SECONDS) 2_000L else 500L

        // The thread walks RED, GREEN, BLUE in order and repeats until the flag drops, a send
        // fails or it is interrupted.
        breathingCycleThread = Thread(
            {
                while (breathingCycleRunning) {
                    for (channel in LedStripChannel.entries) {
                        if (!breathingCycleRunning) break

                        // Holding the controller lock keeps this send from interleaving with a
                        // command issued from another thread.
                        val commandResult = synchronized(this) {
                            // A command that stopped or replaced the cycle while this thread
                            // waited for the lock leaves it nothing to send.
                            if (breathingCycleThread !== Thread.currentThread()) return@Thread
                            send("LIVE:${channel.protocolName}:$cycleSeconds")
                        }

                        // Stops the loop on the first failed send, logging its message, rather
                        // than moving on to the next channel.
                        if (commandResult is LedStripResult.Failure) {
                            Log.w(TAG, "RGB breathing cycle stopped: ${commandResult.message}")
                            breathingCycleRunning = false
                            break
                        }

                        try {
                            // Sleeping outside the lock lets other commands run during the wait;
                            // stopBreathingCycleInternal interrupts this sleep so the thread exits
                            // at once.
                            Thread.sleep(colorSwitchDelayMillis)
                        } catch (interrupted: InterruptedException) {
                            return@Thread
                        }
                    }
                }
            },
            "HealthcallLedBreathing",
        ).apply { start() }

        return LedStripResult.Success
    }

    @Synchronized
    fun stopBreathingCycle(): LedStripResult {
        stopBreathingCycleInternal()
        return LedStripResult.Success
    }

    @Synchronized
    fun restoreDefaultMode(): LedStripResult {
        stopBreathingCycleInternal()
        return send("RECOVER")
    }

    @Synchronized
    fun getStatus(): LedStripQueryResult = query("VIEW")

    @Synchronized
    fun getHelp(): LedStripQueryResult = query("HELP")

    @Synchronized
    override fun close() {
        stopBreathingCycleInternal()
        // Skips the native close when the library never loaded, since the descriptor can only have
        // been opened through it.
        if (nativeLibraryLoadError == null && fileDescriptor != NOT_OPEN) {
            nativeClose(fileDescriptor)
            fileDescriptor = NOT_OPEN
        }
    }

    /**
     * A failed send maps straight to a query failure without attempting a read.
     */
    private fun query(command: String): LedStripQueryResult {
        return when (val commandResult = send(command)) {
            is LedStripResult.Failure -> LedStripQueryResult.Failure(commandResult.message)
            LedStripResult.Success -> {
                // Waits 500 ms for the controller to answer, then reads with a 100 ms timeout; a
                // null or blank reply becomes a failure.
                SystemClock.sleep(QUERY_RESPONSE_DELAY_MS)
                val response = nativeRead(fileDescriptor, READ_TIMEOUT_MS)
                    ?.decodeToString()
                    ?.trim()
                    .orEmpty()

                if (response.isEmpty()) {
                    LedStripQueryResult.Failure("Aucune réponse du contrôleur LED")
                } else {
                    LedStripQueryResult.Success(response)
                }
            }
        }
    }

    private fun send(command: String): LedStripResult {
        // Returns early with the library or open failure; past this line the descriptor is open.
        ensureOpen()?.let { return it }

        val writeResult = nativeWrite(fileDescriptor, command.encodeToByteArray())
        // Any nonzero write result is treated as a negative errno and passed to errorLabel for the
        // message.
        return if (writeResult == 0) {
            Log.i(TAG, "LED command sent: $command")
            LedStripResult.Success
        } else {
            // Closing resets the descriptor so the next command reopens the port, and also stops
            // any breathing cycle.
            close()
            LedStripResult.Failure("Écriture LED impossible (${errorLabel(writeResult)})")
        }
    }

    private fun sendAfterTurningOff(commands: List<String>): LedStripResult {
        return when (val turnOffResult = send(TURN_OFF_COMMAND)) {
            is LedStripResult.Failure -> turnOffResult
            LedStripResult.Success -> {
                // Pauses 150 ms after the turn-off, then 50 ms before each following command, so
                // three KEEP commands wait 300 ms in all.
                SystemClock.sleep(COLOR_REPLACEMENT_GAP_MS)
                commands.forEach { command ->
                    SystemClock.sleep(COMMAND_GAP_MS)
                    // Stops at the first failed command, leaving any earlier ones already applied.
                    when (val result = send(command)) {
                        is LedStripResult.Failure -> return result
                        LedStripResult.Success -> Unit
                    }
                }
                LedStripResult.Success
            }
        }
    }

    private fun ensureOpen(): LedStripResult.Failure? {
        // A failed library load fails every command with its message, before any open attempt.
        nativeLibraryLoadError?.let { loadError ->
            return LedStripResult.Failure("Bibliothèque LED indisponible (${loadError.message ?: "erreur de chargement"})")
        }
        if (fileDescriptor != NOT_OPEN) return null

        fileDescriptor = nativeOpen(DEVICE_PATH, BAUD_RATE)
        return if (fileDescriptor >= 0) {
            Log.i(TAG, "LED serial port opened: $DEVICE_PATH at $BAUD_RATE baud")
            null
        } else {
            // The descriptor holds -errno: reset it so that the next command opens the port again.
            LedStripResult.Failure("Ouverture LED impossible (${errorLabel(fileDescriptor)})").also { fileDescriptor = NOT_OPEN }
        }
    }

    /**
     * Clearing the reference lets a thread still waiting for the lock see that it was replaced and
     * exit without sending.
     */
    private fun stopBreathingCycleInternal() {
        breathingCycleRunning = false
        breathingCycleThread?.interrupt()
        breathingCycleThread = null
    }

    private fun errorLabel(error: Int): String =
        when (-error) {
            OsConstants.EACCES -> "accès refusé"
            OsConstants.ENOENT -> "port introuvable"
            else -> "errno ${-error}"
        }

    private external fun nativeOpen(devicePath: String, baudRate: Int): Int
    private external fun nativeWrite(fileDescriptor: Int, payload: ByteArray): Int
    private external fun nativeRead(fileDescriptor: Int, timeoutMilliseconds: Int): ByteArray?
    private external fun nativeClose(fileDescriptor: Int)

    private companion object {
        const val TAG = "HealthcallLedStrip"
        // Port série du ruban ; la propriété healthcall.led.device le remplace (banc de test).
        val DEVICE_PATH: String get() = System.getProperty("healthcall.led.device", "/dev/ttyS1")
        const val BAUD_RATE = 9_600
        const val TURN_OFF_COMMAND = "CLOSE:RED,GREEN,BLUE"
        const val NOT_OPEN = -1
        const val MAX_BRIGHTNESS = 255
        const val MIN_BREATHING_CYCLE_SECONDS = 2
        const val COLOR_REPLACEMENT_GAP_MS = 150L
        const val COMMAND_GAP_MS = 50L
        const val QUERY_RESPONSE_DELAY_MS = 500L
        const val READ_TIMEOUT_MS = 100

        // Evaluated once when the companion initializes; the failure is kept rather than thrown so
        // each command can report it.
        val nativeLibraryLoadError: Throwable? = runCatching { System.loadLibrary("healthcall_led_serial") }
            .onFailure { throwable -> Log.e(TAG, "Unable to load native LED library", throwable) }
            .exceptionOrNull()
    }
}
