/*
 * Declares one logging call per level above DISABLED, each taking a tag, an optional lazily built
 * message and an optional throwable.
 */
package com.linkedin.audiencenetwork.core.logging

/**
 * The SDK's logger; the message is built only when its level is logged.
 */
interface Logger {
    val logcatLoggingLevel: LogcatLoggingLevel

    /**
     * Both message and throwable default to null, so a call may pass just a tag and a throwable,
     * or just a tag and a message.
     */
    fun debug(logTag: String, message: (() -> String)? = null, throwable: Throwable? = null)

    fun info(logTag: String, message: (() -> String)? = null, throwable: Throwable? = null)

    fun warn(logTag: String, message: (() -> String)? = null, throwable: Throwable? = null)

    fun error(logTag: String, message: (() -> String)? = null, throwable: Throwable? = null)
}
