package com.linkedin.audiencenetwork.core

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.bindings.DaggerCoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.networking.NetworkServiceProvider

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The ServiceProvider class is responsible for statically accessing the [CoreService]
 * implementation for various SDK functions.
 *
 * The [initialize] function should be called prior to any services or functions being called.
 * The [complete] callback function is called once the system is done initializing and specifies
 * whether initialization was successful.
 *
 * The [isInitialized] function can be used to check if the ServiceProvider has already been
 * initialized, and will tell you whether or not the systems have been initialized and are ready
 * for service.
 *
 * The [shutdown] function should be called when the SDK wants to be shut down and will shut off
 * the sdk functionality.
 *
 * The [getService] function should be used to access the [CoreService] implementation.
 *
 * The [version] property will return the current SDK version.
 */
object CoreServiceProvider : ServiceProvider<CoreService> {
    /**
     * Serializes creation of coreComponent so concurrent initialize calls build a single
     * component.
     */
    private val mutex = Mutex()
    /**
     * Written on a coroutine thread and read without the mutex by isInitialized, getService and
     * logger, so writes must be visible across threads.
     */
    @Volatile
    private var coreComponent: CoreComponent? = null
    private var networkServiceImpl: NetworkService? = null
    private lateinit var defaultCoroutineContext: CoroutineContext
    private lateinit var mainCoroutineContext: CoroutineContext

    override fun getService(): CoreService? {
        return if (isInitialized()) {
            coreComponent?.coreService()
        } else {
            // The logger is null whenever coreComponent is null, so this error only appears when
            // the component exists but its CoreService has not finished initializing.
            logger?.error("CoreServiceProvider", { "CoreServiceProvider is not initialized" })
            null
        }
    }

    /**
     * Can be non-null while isInitialized() is still false, between component creation and the
     * CoreService callback.
     */
    val component: CoreComponent? get() = coreComponent

    /**
     * A function that returns the current SDK version.
     */
    val version: String get() = "0.0.6"

    /**
     * A function to initialize the various systems and SDK functionality within the project.
     *
     * @param appContext The Android app context.
     * @param clientVersion A version for the client.
     * @param clientApiKey The API key that corresponds to the client app.
     * @param complete A callback function that will return whether initialization was successful.
     */
    override fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    ) {
        // Logging is disabled, crashes are handled gracefully, and the Logcat prefix is "LanSdk".
        initialize(
            appContext,
            clientVersion,
            clientApiKey,
            customNetworkServiceImpl = null,
            defaultCoroutineContext = Dispatchers.Default,
            mainCoroutineContext = Dispatchers.Main,
            ioCoroutineContext = Dispatchers.IO,
            logcatLoggingLevel = LogcatLoggingLevel.DISABLED,
            handleSdkCrashesGracefully = true,
            "LanSdk",
            complete
        )
    }

    /**
     * @param customNetworkServiceImpl An optional [NetworkService]; when null, a default one is
     *     created
     * @param defaultCoroutineContext Default coroutine context. Meant to run CPU intensive tasks
     * @param mainCoroutineContext Coroutine context tied to app's main looper. Use it to make UI
     *     updates
     * @param ioCoroutineContext Coroutine context meant specifically to run IO operations
     * @param logcatLoggingLevel Log level (see [LogcatLoggingLevel] for the possible values)
     * @param handleSdkCrashesGracefully Whether SDK crashes should be handled gracefully
     * @param prefixTag Used for the Logcat output pre-text
     */
    @Suppress("LongParameterList")
    override fun initialize(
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
    ) {
        // Stored before launching so shutdown later reuses the same contexts.
        this.mainCoroutineContext = mainCoroutineContext
        this.defaultCoroutineContext = defaultCoroutineContext

        CoroutineScope(defaultCoroutineContext).launch {
            // A component that exists but is not yet initialized falls through, and initialization
            // runs again on the existing component.
            if (isInitialized()) {
                // Already initialized: report success right away.
                logger?.info("CoreServiceProvider", { "CoreServiceProvider is already initialized" })
                // The complete callback is always delivered on mainCoroutineContext, on every
                // path.
                withContext(mainCoroutineContext) {
                    complete(true)
                }
                return@launch
            }

            val gson: Gson = GsonBuilder().create()

            // Use the custom network service if one was given, otherwise create the default one.
            val networkService = customNetworkServiceImpl ?: NetworkServiceProvider.createNetworkService(
                appContext,
                gson,
                defaultCoroutineContext,
                mainCoroutineContext,
                ioCoroutineContext
            )
            // This call goes on with its own instance, whatever a concurrent call stores.
            networkServiceImpl = networkService

            networkService?.let {
                initCoreAndMarkCompletion(
                    appContext = appContext,
                    clientVersion = clientVersion,
                    clientApiKey = clientApiKey,
                    networkServiceImpl = it,
                    defaultCoroutineContext = defaultCoroutineContext,
                    mainCoroutineContext = mainCoroutineContext,
                    ioCoroutineContext = ioCoroutineContext,
                    logcatLoggingLevel = logcatLoggingLevel,
                    handleSdkCrashesGracefully = handleSdkCrashesGracefully,
                    gson = gson,
                    prefixTag = prefixTag,
                    complete = complete
                )
            } ?: run {
                logger?.warn("CoreServiceProvider", { "Network service is not available, initialization failed" })
                withContext(mainCoroutineContext) {
                    complete(false)
                }
            }
        }
    }

    /**
     * Internal implementation of initialize function
     *
     * @param complete A callback function that will return true or false if initialization was
     *     completed
     */
    @Suppress("LongParameterList")
    private suspend fun initCoreAndMarkCompletion(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        networkServiceImpl: NetworkService,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        gson: Gson,
        prefixTag: String,
        complete: (Boolean) -> Unit,
    ) {
        withContext(defaultCoroutineContext) {
            mutex.withLock {
                // Only the first caller builds the component; later callers keep it, so their
                // clientVersion, clientApiKey and other arguments are not applied.
                if (coreComponent == null) {
                    coreComponent = DaggerCoreComponent.factory()
                        .create(
                            appContext,
                            clientVersion,
                            clientApiKey,
                            networkServiceImpl,
                            defaultCoroutineContext,
                            mainCoroutineContext,
                            ioCoroutineContext,
                            logcatLoggingLevel,
                            handleSdkCrashesGracefully,
                            gson,
                            prefixTag
                        )
                }
            }

            // The component's exception handler, logger, telemetry, mutex and clock are injected
            // before networkServiceImpl.initialize is called.
            coreComponent?.let {
                NetworkServiceProvider.inject(
                    networkServiceImpl,
                    it.liUncaughtExceptionHandler(),
                    it.logcatLogger(),
                    it.telemetryService(),
                    it.mutex(),
                    it.clock()
                )
                // The results of the network and authentication initialize calls are ignored; only
                // the CoreService result reaches complete.
                networkServiceImpl.initialize { }
                it.authenticationService().initialize { }
                it.coreService().initialize { succeeded ->
                    CoroutineScope(defaultCoroutineContext).launch {
                        if (succeeded) {
                            logger?.info("CoreServiceProvider", { "CoreService initialized successfully" })
                        } else {
                            logger?.warn("CoreServiceProvider", { "CoreService failed to initialize" })
                        }
                        withContext(mainCoroutineContext) {
                            complete(succeeded)
                        }
                    }
                }
            } ?: run {
                logger?.info("CoreServiceProvider", { "Core component could not be created" })
                withContext(mainCoroutineContext) {
                    complete(false)
                }
            }
        }
    }

    /**
     * A function that returns a boolean that notes whether the service provider has been initialized.
     *
     * @return A boolean to convey whether the service provider has been initialized.
     */
    override fun isInitialized(): Boolean {
        // False both when no component exists and when one exists but its CoreService has not yet
        // reported success.
        return coreComponent?.coreService()?.isInitialized() ?: false
    }

    /**
     * A function to shut down the various systems and SDK functionality within the project.
     *
     * @param appContext The Android app context.
     * @param complete A callback function that will return whether shutdown was successful.
     */
    override fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        // shutdown may run before any initialize, and reading an unset lateinit property would
        // throw UninitializedPropertyAccessException.
        if (!::defaultCoroutineContext.isInitialized) {
            defaultCoroutineContext = Dispatchers.Default
        }
        if (!::mainCoroutineContext.isInitialized) {
            mainCoroutineContext = Dispatchers.Main
        }
        CoroutineScope(defaultCoroutineContext).launch {
            logger?.info("CoreServiceProvider", { "Shutting down CoreServiceProvider" })
            // Captured once so the callback below resumes on the same context that shutdown
            // started on.
            val shutdownContext = defaultCoroutineContext
            // Make sure the SDK is initialized before it is shut down.
            val didShutdown = suspendCancellableCoroutine<Boolean> { continuation ->
                if (isInitialized()) {
                    ServiceUtils.initializeForShutdown(appContext, false)
                    // Resuming a continuation that is already resumed or cancelled would throw, so
                    // only an active one is resumed.
                    if (continuation.isActive) {
                        continuation.resume(true)
                    }
                } else {
                    ServiceUtils.initializeForShutdown(appContext, true)
                    // This goes through the public overload, so the callback arrives on
                    // Dispatchers.Main and is relaunched on shutdownContext.
                    initialize(appContext, "fakeClientVersion", "fakeClientApiKey") { initialized ->
                        CoroutineScope(shutdownContext).launch {
                            if (continuation.isActive) {
                                continuation.resume(initialized)
                            }
                        }
                    }
                }
            }
            logger?.info("CoreServiceProvider", { "Ready for shutdown: $didShutdown" })
            // If initialization failed, nothing is torn down, the component is kept, and complete
            // receives false.
            if (didShutdown) {
                coreComponent?.let {
                    it.coreService().shutdown()
                    it.authenticationService().shutdown()
                    it.networkService().shutdown()
                    // The key-value store is cleared before telemetry is shut down, and after the
                    // core, authentication and network services.
                    it.keyValueStore().clear()
                    it.telemetryService().shutdown()
                }
                // After this, isInitialized() is false, getService() returns null, and logging
                // stops until initialize runs again.
                coreComponent = null
            }
            withContext(mainCoroutineContext) {
                complete(didShutdown)
            }
        }
    }

    /**
     * Null until the component exists and again after shutdown, so every logger?. call before then
     * logs nothing.
     */
    private val logger: Logger?
        get() = coreComponent?.logcatLogger()
}
