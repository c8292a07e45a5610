/*
 * Both initialize overloads report success through complete. The short one takes only the context,
 * client version and API key. The long one adds a network service, the default, main and IO
 * coroutine contexts, the logging level, the crash-handling flag and a prefix tag, the same values
 * CoreComponent.Factory binds. getService is nullable, so callers must handle having no service,
 * and shutdown also reports through a callback.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext

/**
 * Statically gives access to one SDK service [T] and manages its lifecycle.
 */
interface ServiceProvider<T> {
    fun getService(): T?

    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    )

    @Suppress("LongParameterList")
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService?,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        prefixTag: String,
        complete: (Boolean) -> Unit,
    )

    fun isInitialized(): Boolean

    fun shutdown(appContext: Context, complete: (Boolean) -> Unit)
}
