/*
 * Gives every test one shared stub server and points the app's two HTTP clients at it through
 * system properties. The stub starts lazily on the first fresh() call and lives for the rest of
 * the JVM, so each test calls fresh() to reset it to its seed data. answering briefly redirects
 * both properties to a throwaway JDK HttpServer. It restores the earlier values afterwards, even
 * when the block throws.
 */
package com.zalrolin.healthcall.healthcall

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import healthcall.stubs.StubServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** The replacement server (stubs/), started once per JVM on a free port; each test gets it reset. */
object TestServer {
    private val server: StubServer by lazy { StubServer().start(0) }

    /** Resets the server to its seed and points both of the app's clients at it. */
    fun fresh(): StubServer = server.also {
        it.reset()
        System.setProperty("healthcall.api.url", it.mobileBaseUrl)
        System.setProperty("healthcall.tablet.api.url", it.tabletBaseUrl)
    }

    /**
     * For an answer that the stub never gives: while [block] runs, both of the app's clients reach a
     * server where [answer] replies to every request; then they reach the stub again.
     */
    fun <T> answering(answer: (HttpExchange) -> Unit, block: () -> T): T {
        val other = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Closing the exchange in finally ends the response even when answer throws, so a
            // client is never left waiting on an open exchange.
            createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
            start()
        }
        // Keeps the current values, normally the stub's URLs set by fresh(), so that the finally
        // block can put them back.
        val urls = listOf("healthcall.api.url", "healthcall.tablet.api.url").associateWith { System.getProperty(it) }
        urls.keys.forEach { System.setProperty(it, "http://127.0.0.1:${other.address.port}/api") }
        try {
            return block()
        } finally {
            urls.forEach { (key, url) -> System.setProperty(key, url) }
            other.stop(0)
        }
    }
}

/** A 200 answer with a JSON body. */
fun HttpExchange.json(body: String) {
    val bytes = body.toByteArray()
    responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    // The length comes from the encoded bytes, not the characters, so accented text is sent with
    // its full size.
    sendResponseHeaders(200, bytes.size.toLong())
    responseBody.write(bytes)
}
