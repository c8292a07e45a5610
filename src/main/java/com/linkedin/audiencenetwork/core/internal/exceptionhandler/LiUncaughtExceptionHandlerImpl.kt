/*
 * Installs a process-wide handler chain: with the flag on, construction wraps the prior default
 * handler and this instance in a private wrapper. At crash time the wrapper asks shouldHandle,
 * then either logs the exception as an AssertionError through reportNonFatalAndThrowInDebug or
 * forwards it to the prior handler.
 */
package com.linkedin.audiencenetwork.core.internal.exceptionhandler

import android.content.Context
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger

/**
 * Default implementation of [LiUncaughtExceptionHandler].
 *
 * When "HANDLE_SDK_CRASHES_GRACEFULLY" is enabled, a default uncaught exception handler is
 * installed. Uncaught exceptions whose stack trace contains SDK classes are reported as a
 * non-fatal AssertionError through the logger instead of crashing the application; all other
 * exceptions are passed on to the previously installed handler.
 */

class LiUncaughtExceptionHandlerImpl(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY")
    private val handleSdkCrashesGracefully: Boolean
) : LiUncaughtExceptionHandler {

    init {
        if (handleSdkCrashesGracefully) {
            // The current default is read before the new one is set, so the wrapper can chain to
            // it; with the flag off nothing is installed.
            Thread.setDefaultUncaughtExceptionHandler(
                UncaughtExceptionHandler(
                    Thread.getDefaultUncaughtExceptionHandler(),
                    this
                )
            )
        }
    }

    /**
     * The thread argument is ignored; one matching frame anywhere in the trace is enough, so app
     * code called from an SDK frame also counts.
     */
    override fun shouldHandle(thread: Thread, exception: Throwable) =
        exception.stackTrace.any { it.className.startsWith("com.linkedin.audiencenetwork") }

    override fun reportNonFatalAndThrowInDebug(
        classTag: String,
        msg: (() -> String)?,
        throwable: Throwable?
    ) {
        // With only a throwable, Java's AssertionError(Object) constructor uses it as the cause
        // and its toString as the message.
        val assertionError = when {
            msg != null && throwable != null -> AssertionError(msg(), throwable)
            msg != null -> AssertionError(msg())
            throwable != null -> AssertionError(throwable)
            else -> AssertionError()
        }
        // Nothing is rethrown, so an exception routed here ends at this log call and never reaches
        // the prior handler.
        logger.error(classTag, { "Reporting non-fatal error" }, assertionError)
    }

    private class UncaughtExceptionHandler(
        private val encapsulatedUncaughtExceptionHandler: Thread.UncaughtExceptionHandler?,
        private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, exception: Throwable) {
            if (liUncaughtExceptionHandler.shouldHandle(thread, exception)) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    "LiUncaughtExceptionHandlerImpl",
                    throwable = exception
                )
            } else {
                // A null prior handler makes non-SDK exceptions drop silently.
                encapsulatedUncaughtExceptionHandler?.uncaughtException(thread, exception)
            }
        }
    }
}
