/*
 * Tests the diagnostic log kept in diagnostics.jsonl under the app's files dir: its size cap, its
 * reload on restart, and the OkHttp interceptor that logs exchanges into it. Each test deletes the
 * file and restarts the logger first, so both the file and the entries start out empty.
 */
package com.zalrolin.healthcall.healthcall.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticLoggerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val file get() = File(context.filesDir, "diagnostics.jsonl")

    /** Comme au démarrage de l'appli : le journal repart de son fichier dans ce contexte. */
    private fun restartLogger() {
        // Clears the singleton's private file field by reflection, so init opens the file afresh
        // as it would in a new process.
        DiagnosticLogger::class.java.getDeclaredField("file").apply { isAccessible = true }.set(DiagnosticLogger, null)
        DiagnosticLogger.clear()
        DiagnosticLogger.init(context)
    }

    @Before
    fun setUp() {
        file.delete()
        restartLogger()
    }

    @Test
    fun eventsStayInTheFileWithinTheLimit() {
        repeat(260) { DiagnosticLogger.info("Test", "e$it") }
        val deadline = System.currentTimeMillis() + 10_000
        // Writes land asynchronously, so this polls until the file's last line holds e259 and
        // fails after 10 s.
        while (!(file.exists() && file.readLines().lastOrNull()?.contains("\"e259\"") == true)) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
        // 260 events against a cap of 250: the ten oldest, e0 to e9, are gone from the file.
        assertEquals(250, file.readLines().size)

        restartLogger()
        val entries = DiagnosticLogger.entries()
        assertEquals(250, entries.size)
        // The file is oldest first, but the reloaded entries are newest first, so e259 heads the
        // list and e10, the oldest kept, ends it.
        assertEquals("e259", entries.first().event)
        assertEquals("e10", entries.last().event)
    }

    @Test
    fun interceptorRecordsAnHttpExchange() {
        // Port 0 lets the system pick a free port. Status 201 rather than 200 proves the logged
        // status is read from the response.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/mob/ping") { exchange ->
                val body = """{"pong":true}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(201, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val client = OkHttpClient.Builder().addInterceptor(DiagnosticHttpInterceptor("Api")).build()
            val url = "http://127.0.0.1:${server.address.port}/mob/ping"
            val request = Request.Builder().url(url)
                .post("""{"code":"1234"}""".toRequestBody("application/json".toMediaType())).build()
            val body = client.newCall(request).execute().use { it.body!!.string() }
            // The client still reads the whole body, so the interceptor's logging of the response
            // leaves it intact.
            assertEquals("""{"pong":true}""", body)
        } finally {
            server.stop(0)
        }
        // entries() is newest first and the log was emptied in setUp, so its first entry is this
        // exchange.
        val event = DiagnosticLogger.entries().first()
        assertEquals("Api", event.source)
        assertEquals("HTTP POST 201", event.event)
        assertTrue(event.detail!!.contains("/mob/ping"))
        assertTrue(event.detail!!.contains("""{"code":"1234"}"""))
        assertTrue(event.detail!!.contains("""Réponse : {"pong":true}"""))
    }
}
