/*
 * Base class for Robolectric tests. Before each test it starts a new local server and points the
 * SDK's HTTP layer at it through a system property. After each test it shuts the SDK down, waits
 * for the completion callback and stops the server. Subclasses share a logger and an exception
 * handler that write into logged rather than to the log, and an initialize helper that blocks
 * until the SDK answers.
 */
package com.linkedin.audiencenetwork

import android.content.Context
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import java.util.Collections
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.LanSdkServer

/**
 * Runs each test against its own LANSDK server stand-in, and shuts the SDK down after it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class LanSdkTestBase {
    protected lateinit var server: LanSdkServer
    protected val context: Context get() = RuntimeEnvironment.getApplication()

    /** What the SDK logged and reported, as "level tag: message". */
    protected val logged: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Every level records, whatever logcatLoggingLevel says; throwables are dropped, and only the
     * tag and message are kept.
     */
    protected val logger = object : Logger {
        override val logcatLoggingLevel = LogcatLoggingLevel.DEBUG
        override fun debug(logTag: String, message: (() -> String)?, throwable: Throwable?) = record("D", logTag, message)
        override fun info(logTag: String, message: (() -> String)?, throwable: Throwable?) = record("I", logTag, message)
        override fun warn(logTag: String, message: (() -> String)?, throwable: Throwable?) = record("W", logTag, message)
        override fun error(logTag: String, message: (() -> String)?, throwable: Throwable?) = record("E", logTag, message)
    }

    protected val exceptionHandler = object : LiUncaughtExceptionHandler {
        // Claims every throwable on every thread.
        override fun shouldHandle(thread: Thread, exception: Throwable) = true
        override fun reportNonFatalAndThrowInDebug(classTag: String, msg: (() -> String)?, throwable: Throwable?) =
            record("REPORT", classTag, msg)
    }

    private fun record(level: String, tag: String, message: (() -> String)?) {
        // The message lambda runs here, once per call; a null message records as "null", for
        // example "D Tag: null".
        logged.add("$level $tag: ${message?.invoke()}")
    }

    @Before
    fun startServer() {
        server = LanSdkServer.start("test-secret")
        // Set before any test calls initialize, so the SDK's requests reach this server unless a
        // test overrides the property.
        System.setProperty(HttpRequestGenerator.SERVER_URL_PROPERTY, server.url())
    }

    @After
    fun shutDown() {
        // Shutdown runs even after tests that never initialized or already shut down, so a repeat
        // shutdown must still complete; the wait keeps the next test from starting while it is in
        // flight.
        var done = false
        LinkedInAudienceNetwork.shutdown(context) { done = true }
        awaitMain { done }
        // Stopped only after shutdown completes, so any request that shutdown makes still has a
        // server.
        server.stop()
    }

    protected fun awaitMain(condition: () -> Boolean) = LanSdkExample.awaitMain(condition = condition)

    /** Initialises the SDK with the client secret and answers what complete got. */
    protected fun initialize(secret: String = "test-secret"): Boolean {
        // Stays null until complete runs; the !! is reached only after awaitMain has seen it set.
        var result: Boolean? = null
        LinkedInAudienceNetwork.initialize(context, "1.0.0", secret) { result = it }
        awaitMain { result != null }
        return result!!
    }
}
