/*
 * Dagger builds this graph from two sources: the values Factory.create binds from the caller, and
 * the implementations CoreModule provides from them. The component is scoped @Singleton, so it
 * hands back one instance of each singleton binding. Everything asking the same component
 * therefore shares one mutex, clock, logger and set of services. CoreServiceProvider.component
 * holds the component that BidderTokenProvider and the example read.
 */
package com.linkedin.audiencenetwork.core.internal.bindings

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

/**
 * The core module's object graph, one per initialization.
 */
@Singleton
@Component(modules = [CoreModule::class])
interface CoreComponent {
    fun coreService(): CoreService

    fun authenticationService(): AuthenticationService

    fun networkService(): NetworkService

    /**
     * The qualifier is required: CoreModule provides KeyValueStore only under ModuleType
     * CORE_MODULE, so an unqualified request would find no binding.
     */
    @ModuleType("CORE_MODULE")
    fun keyValueStore(): KeyValueStore

    fun telemetryService(): TelemetryService

    fun liUncaughtExceptionHandler(): LiUncaughtExceptionHandler

    @ModuleType("CORE_MODULE")
    fun logcatLogger(): Logger

    /**
     * Returns the same Mutex instance that CoreModule passes to the key-value store, the core
     * service and the authentication service.
     */
    fun mutex(): Mutex

    fun clock(): Clock

    fun lanSdkDataProvider(): LanSdkDataProvider

    @Component.Factory
    interface Factory {
        /**
         * Three Strings and three CoroutineContexts are bound here, so each needs its own
         * qualifier; two unqualified bindings of one type would clash. Each qualifier must match
         * the one CoreModule asks for; for example, SdkProperty CLIENT_API_KEY feeds
         * authenticationService.
         */
        @Suppress("LongParameterList")
        fun create(
            @BindsInstance appContext: Context,
            @BindsInstance @SdkProperty("CLIENT_VERSION") clientVersion: String,
            @BindsInstance @SdkProperty("CLIENT_API_KEY") clientApiKey: String,
            @BindsInstance networkService: NetworkService,
            @BindsInstance @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") defaultCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("MAIN_COROUTINE_CONTEXT") mainCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
            @BindsInstance logcatLoggingLevel: LogcatLoggingLevel,
            @BindsInstance @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") handleSdkCrashesGracefully: Boolean,
            @BindsInstance gson: Gson,
            @BindsInstance @SdkProperty("LAN_SDK_PREFIX_TAG") prefixTag: String
        ): CoreComponent
    }
}
