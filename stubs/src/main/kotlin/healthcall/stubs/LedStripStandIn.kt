// LED strip stand-in: a plain replacement for the tablet's LED strip controller on its serial port
// (the app's LedStripController writes to /dev/ttyS1 at 9600 baud through libhealthcall_led_serial).
// It opens a pseudo-terminal (python3's pty module relays the master end over a pipe, so no native
// code or extra package is needed); the app opens the other end, named by devicePath, when the
// system property healthcall.led.device points at it. It reads the commands the app writes (they
// carry no terminator, so they are told apart by their grammar once the line goes quiet), keeps
// each channel's state (RED, GREEN, BLUE) and answers the queries VIEW and HELP.
// Run: mvn -q -pl stubs compile exec:exec -Dexec.executable=java \
//        -Dexec.args="-cp %classpath healthcall.stubs.LedStripStandInKt"
//      then start the app (or the tests) with -Dhealthcall.led.device=<the printed path>.
package healthcall.stubs

import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class LedStripStandIn : AutoCloseable {
    private val process: Process = ProcessBuilder("python3", "-c", PTY_RELAY).start()

    /** The serial port to open, e.g. /dev/pts/3. */
    val devicePath: String = readLine(process.inputStream)

    /** Every command received, in order. */
    val commands: MutableList<String> = CopyOnWriteArrayList()

    /** State of each channel: OFF or the command that set it, e.g. KEEP:RED:0:255. */
    val channels: MutableMap<String, String> =
        ConcurrentHashMap(mapOf("RED" to "OFF", "GREEN" to "OFF", "BLUE" to "OFF"))

    init {
        Thread({ readCommands() }, "LedStripStandIn").apply { isDaemon = true; start() }
    }

    private fun readCommands() {
        val input = process.inputStream
        val buffer = ByteArray(4096)
        val burst = StringBuilder()
        while (true) {
            val count = runCatching { input.read(buffer) }.getOrDefault(-1)
            if (count < 0) return
            burst.append(String(buffer, 0, count, Charsets.UTF_8))
            // A command ends when the line stays quiet for QUIET_MS.
            if (waitForMore(input)) continue
            val received = COMMAND.findAll(burst).map { it.value }.toList()
            if (received.isEmpty() && burst.isNotBlank()) reply("ERROR unknown command")
            received.forEach(::handle)
            burst.clear()
        }
    }

    private fun waitForMore(input: InputStream): Boolean {
        val deadline = System.currentTimeMillis() + QUIET_MS
        while (System.currentTimeMillis() < deadline) {
            if (input.available() > 0) return true
            Thread.sleep(2)
        }
        return input.available() > 0
    }

    private fun handle(command: String) {
        commands += command
        println("LED <- $command")
        val parts = command.split(':')
        when (parts[0]) {
            "KEEP", "LIVE" -> channels[parts[1]] = command
            "CLOSE" -> parts[1].split(',').forEach { channels[it] = "OFF" }
            "FLASH", "CRAZY", "RECOVER" -> channels.keys.forEach { channels[it] = command }
            "VIEW" -> reply(listOf("RED", "GREEN", "BLUE").joinToString(" ") { "$it=${channels[it]}" })
            "HELP" -> reply(HELP)
        }
    }

    private fun reply(text: String) {
        synchronized(process) {
            process.outputStream.write("$text\r\n".toByteArray())
            process.outputStream.flush()
        }
    }

    override fun close() {
        // The relay ends, so the app's next write on the port fails (EIO).
        process.destroy()
    }

    private companion object {
        const val QUIET_MS = 20L
        val COMMAND = Regex(
            "(KEEP|LIVE):(RED|GREEN|BLUE):\\d+(:\\d+)?|CLOSE:(RED|GREEN|BLUE)(,(RED|GREEN|BLUE))*" +
                "|FLASH:[\\d.]+|CRAZY:\\d+|RECOVER|VIEW|HELP"
        )
        const val HELP = "KEEP:<RED|GREEN|BLUE>:<seconds>:<0-255> LIVE:<channel>:<seconds> " +
            "CLOSE:<channel,...> FLASH:<seconds> CRAZY:<seconds> RECOVER VIEW HELP"

        // Opens a pty, prints the slave's path, then relays master <-> stdin/stdout (raw mode).
        val PTY_RELAY = """
            import os, pty, select, sys, tty
            m, s = pty.openpty()
            tty.setraw(s)
            print(os.ttyname(s), flush=True)
            i, o = sys.stdin.fileno(), sys.stdout.fileno()
            while True:
                r = select.select([m, i], [], [])[0]
                if m in r:
                    os.write(o, os.read(m, 4096))
                if i in r:
                    d = os.read(i, 4096)
                    if not d:
                        break
                    os.write(m, d)
        """.trimIndent()

        fun readLine(input: InputStream): String {
            val line = StringBuilder()
            while (true) {
                val c = input.read()
                if (c < 0) error("python3 did not open a pseudo-terminal")
                if (c == '\n'.code) return line.toString()
                line.append(c.toChar())
            }
        }
    }
}

fun main() {
    val strip = LedStripStandIn()
    println("LED strip stand-in on ${strip.devicePath}: start the app with -Dhealthcall.led.device=${strip.devicePath}")
    Runtime.getRuntime().addShutdownHook(Thread { strip.close() })
    Thread.currentThread().join()
}
