/*
 * reportNonFatalAndThrowInDebug takes a class tag with an optional lazy message and throwable,
 * both defaulting to null. HttpRequestGenerator passes all three.
 */
package com.linkedin.audiencenetwork.core.exceptionhandler

/**
 * The SDK's handler for its own uncaught and caught exceptions.
 */
interface LiUncaughtExceptionHandler {
    fun shouldHandle(thread: Thread, exception: Throwable): Boolean

    fun reportNonFatalAndThrowInDebug(
        classTag: String,
        msg: (() -> String)? = null,
        throwable: Throwable? = null
    )
}
