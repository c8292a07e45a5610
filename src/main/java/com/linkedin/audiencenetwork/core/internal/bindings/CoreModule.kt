/*
 * Provides the core graph's implementations from the values CoreComponent.Factory binds. Bindings
 * marked @Singleton are made once per component and shared, so the logger, mutex, exception
 * handler and key-value store reach every service as the same instances. The two unscoped String
 * bindings are recomputed on each injection. The graph has cycles through AuthenticationService,
 * which two providers break by taking a javax.inject.Provider instead of the service itself.
 */
package com.linkedin.audiencenetwork.core.internal.bindings

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.CoreServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.AccessTokenBuilder
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.exceptionhandler.LiUncaughtExceptionHandlerImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryServiceImpl
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import dagger.Module
import dagger.Provides
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

/**
 * Builds the core module's implementations.
 */
@Module
object CoreModule {
    /**
     * One lock per component, handed alike to the key-value store, the core service and the
     * authentication service.
     */
    @Provides
    @Singleton
    fun mutex(): Mutex = Mutex()

    /**
     * Shared by AccessTokenBuilder, the authentication service and, through the component,
     * BidderTokenProvider.
     */
    @Provides
    @Singleton
    fun clock(): Clock = Clock()

    /**
     * Unscoped: the package name is read on each injection and serves as the client application id
     * for LanSdkDataProviderImpl.
     */
    @Provides
    @SdkProperty("CLIENT_APPLICATION_ID")
    fun clientApplicationId(appContext: Context): String = appContext.packageName

    /**
     * Reads CoreServiceProvider.version whenever this binding is injected.
     */
    @Provides
    @SdkProperty("LAN_SDK_VERSION")
    fun lanSdkVersion(): String = CoreServiceProvider.version

    /**
     * The core module's single Logger. LogcatLogger gets the prefix tag, the module name Core, the
     * IO context and the bound logging level.
     */
    @Provides
    @Singleton
    @ModuleType("CORE_MODULE")
    fun logger(
        appContext: Context,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
        @SdkProperty("LAN_SDK_PREFIX_TAG") prefixTag: String,
        logcatLoggingLevel: LogcatLoggingLevel
    ): Logger = LogcatLogger(appContext, ioCoroutineContext, prefixTag, "Core", logcatLoggingLevel)

    /**
     * Takes the HANDLE_SDK_CRASHES_GRACEFULLY flag from the factory and logs through the core
     * logger.
     */
    @Provides
    @Singleton
    fun liUncaughtExceptionHandler(
        appContext: Context,
        @ModuleType("CORE_MODULE") logger: Logger,
        @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") handleSdkCrashesGracefully: Boolean
    ): LiUncaughtExceptionHandler = LiUncaughtExceptionHandlerImpl(appContext, logger, handleSdkCrashesGracefully)

    /**
     * The store is named core and receives the same Mutex, IO context and exception handler as the
     * services.
     */
    @Provides
    @Singleton
    @ModuleType("CORE_MODULE")
    fun keyValueStore(
        appContext: Context,
        @ModuleType("CORE_MODULE") logger: Logger,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        mutex: Mutex,
        gson: Gson
    ): KeyValueStore = KeyValueStoreImpl(appContext, "core", logger, ioCoroutineContext, liUncaughtExceptionHandler, mutex, gson)

    /**
     * The !! makes a missing ConnectivityManager throw NullPointerException when the core service
     * is first requested. CapabilitiesHelper is created once here, because the service is a
     * singleton.
     */
    @Provides
    @Singleton
    @Suppress("LongParameterList")
    fun coreService(
        appContext: Context,
        @ModuleType("CORE_MODULE") logger: Logger,
        @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") defaultCoroutineContext: CoroutineContext,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
        @CoroutineContextType("MAIN_COROUTINE_CONTEXT") mainCoroutineContext: CoroutineContext,
        mutex: Mutex
    ): CoreService = CoreServiceImpl(
        appContext, logger, defaultCoroutineContext, ioCoroutineContext, mainCoroutineContext, mutex,
        appContext.getSystemService(ConnectivityManager::class.java)!!, CapabilitiesHelper(appContext)
    )

    /**
     * Takes a Provider instead of AuthenticationService. authenticationService needs
     * telemetryService, which needs this interceptor, so a direct dependency would close a cycle
     * that Dagger rejects. The Provider looks the service up only when get() is called.
     */
    @Provides
    @Singleton
    fun authHttpInterceptor(
        @ModuleType("CORE_MODULE") logger: Logger,
        authenticationService: Provider<AuthenticationService>,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext
    ) = AuthHttpInterceptor(logger, authenticationService, ioCoroutineContext)

    /**
     * Telemetry is built on the bound NetworkService and the auth interceptor, and it receives the
     * shared exception handler.
     */
    @Provides
    @Singleton
    fun telemetryService(
        networkService: NetworkService,
        authHttpInterceptor: AuthHttpInterceptor,
        @ModuleType("CORE_MODULE") logger: Logger,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    ): TelemetryService = TelemetryServiceImpl(networkService, authHttpInterceptor, logger, liUncaughtExceptionHandler)

    /**
     * AccessTokenBuilder is built inline rather than bound, so only this service gets one.
     * lanSdkDataProvider comes as a Provider because the data provider itself needs this service;
     * taking it directly would form a cycle.
     */
    @Provides
    @Singleton
    @Suppress("LongParameterList")
    fun authenticationService(
        appContext: Context,
        @ModuleType("CORE_MODULE") logger: Logger,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
        @CoroutineContextType("MAIN_COROUTINE_CONTEXT") mainCoroutineContext: CoroutineContext,
        mutex: Mutex,
        @ModuleType("CORE_MODULE") keyValueStore: KeyValueStore,
        @SdkProperty("CLIENT_API_KEY") clientApiKey: String,
        networkService: NetworkService,
        lanSdkDataProvider: Provider<LanSdkDataProvider>,
        telemetryService: TelemetryService,
        clock: Clock
    ): AuthenticationService = AuthenticationServiceImpl(
        appContext, logger, liUncaughtExceptionHandler, ioCoroutineContext, mainCoroutineContext, mutex,
        keyValueStore, clientApiKey, networkService, AccessTokenBuilder(logger, clock), lanSdkDataProvider,
        telemetryService, clock
    )

    /**
     * Takes AuthenticationService directly. This stays acyclic only because authenticationService
     * takes this binding through a Provider.
     */
    @Provides
    @Singleton
    fun lanSdkDataProvider(
        @SdkProperty("CLIENT_APPLICATION_ID") clientAppId: String,
        @SdkProperty("CLIENT_VERSION") clientVersion: String,
        @SdkProperty("LAN_SDK_VERSION") lanSdkVersion: String,
        authenticationService: AuthenticationService
    ): LanSdkDataProvider = LanSdkDataProviderImpl(clientAppId, clientVersion, lanSdkVersion, authenticationService)
}
