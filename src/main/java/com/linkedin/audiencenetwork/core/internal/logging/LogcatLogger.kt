/*
 * Writes SDK log lines to logcat, filtered by one configured level. Each public level method
 * funnels into logMessage, which checks isLoggable on the caller's thread and then launches a
 * coroutine on the IO context to build the text and print it under a "prefix-module" tag.
 */
package com.linkedin.audiencenetwork.core.internal.logging

import android.content.Context
import android.util.Log
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel.DEBUG
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel.DISABLED
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel.ERROR
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel.INFO
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel.WARN
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LogcatLogger(
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @SdkProperty("LAN_SDK_PREFIX_TAG") internal val prefixTag: String,
    internal val moduleTag: String,
    override val logcatLoggingLevel: LogcatLoggingLevel
) : Logger {

    override fun debug(classTag: String, msg: (() -> String)?, throwable: Throwable?) {
        logMessage(DEBUG, classTag, msg, throwable)
    }
    override fun info(classTag: String, msg: (() -> String)?, throwable: Throwable?) {
        logMessage(INFO, classTag, msg, throwable)
    }

    override fun warn(classTag: String, msg: (() -> String)?, throwable: Throwable?) {
        logMessage(WARN, classTag, msg, throwable)
    }
    override fun error(classTag: String, msg: (() -> String)?, throwable: Throwable?) {
        logMessage(ERROR, classTag, msg, throwable)
    }

    // Builds the message off the calling thread and prints it to logcat on the IO context.
    private fun logMessage(
        logLevel: LogcatLoggingLevel,
        classTag: String,
        msg: (() -> String)?,
        throwable: Throwable?
    ) {
        if (isLoggable(logLevel)) {
            val priority = when (logLevel) {
                DEBUG -> Log.DEBUG
                INFO -> Log.INFO
                WARN -> Log.WARN
                ERROR -> Log.ERROR
                // Passing DISABLED as the message level logs nothing, even when it passes
                // isLoggable.
                DISABLED -> return
            }

            // A fresh scope per call means the message lambda and stack-trace formatting run on
            // the IO context, not the caller, and the call returns without waiting.
            CoroutineScope(ioCoroutineContext).launch {
                var message = msg?.invoke() ?: ""
                // The stack trace is appended after " : " or stands alone when the text is empty.
                if (throwable != null) {
                    message =
                        if (message.isNotEmpty()) {
                            "$message : ${Log.getStackTraceString(throwable)}"
                        } else {
                            Log.getStackTraceString(throwable)
                        }
                }
                // Reached with a null lambda and no throwable, or with a lambda that returned
                // empty text.
                if (message.isEmpty()) {
                    message = "Empty/NULL log message"
                }

                // Id and name are of the thread running the coroutine, not of the caller.
                val tag = "[${Thread.currentThread().id}-${Thread.currentThread().name}]"
                // For example, prefixTag LAN and moduleTag CORE give the tag LAN-CORE.
                Log.println(priority, "$prefixTag-$moduleTag", "$tag $classTag: $message")
            }
        }
    }

    private fun isLoggable(logLevel: LogcatLoggingLevel): Boolean {
        if (logcatLoggingLevel == DISABLED) {
            return false
        }
        // Enum comparison uses declaration order: a level declared after the configured one is
        // dropped.
        return logLevel <= logcatLoggingLevel
    }
}
