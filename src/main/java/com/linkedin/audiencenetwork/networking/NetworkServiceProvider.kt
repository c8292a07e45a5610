/*
 * Builds the default NetworkService and then wires shared objects into it. A caller creates the
 * service first and passes it back to inject together with the exception handler, logger,
 * telemetry service, mutex and clock.
 */
package com.linkedin.audiencenetwork.networking

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.networking.internal.HttpURLConnectionServiceImpl
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

/**
 * Creates the SDK's built-in network service and hands it the core's parts.
 */
object NetworkServiceProvider {

    /**
     * Builds the HttpURLConnection-backed service from Gson and the main and IO contexts. The
     * return type is nullable, but this body always returns an instance.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createNetworkService(
        appContext: Context,
        gson: Gson,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext
    ): NetworkService? = HttpURLConnectionServiceImpl(gson, mainCoroutineContext, ioCoroutineContext)

    /**
     * The built-in service takes the exception handler, logger and mutex; a custom one is left as
     * it is.
     */
    @Suppress("UNUSED_PARAMETER")
    fun inject(
        networkService: NetworkService,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock
    ) {
        (networkService as? HttpURLConnectionServiceImpl)?.inject(liUncaughtExceptionHandler, logger, mutex)
    }
}
