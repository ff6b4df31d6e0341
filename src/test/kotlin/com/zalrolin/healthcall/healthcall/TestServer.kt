package com.zalrolin.healthcall.healthcall

import healthcall.stubs.StubServer

/** The replacement server (stubs/), started once per JVM on a free port; each test gets it reset. */
object TestServer {
    private val server: StubServer by lazy { StubServer().start(0) }

    /** Resets the server to its seed and points both of the app's clients at it. */
    fun fresh(): StubServer = server.also {
        it.reset()
        System.setProperty("healthcall.api.url", it.mobileBaseUrl)
        System.setProperty("healthcall.tablet.api.url", it.tabletBaseUrl)
    }
}
