package com.linkedin.audiencenetwork

import android.content.Context
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.ServiceProvider
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * The main entry point of the LANSDK.
 *
 * The LANSDK lifecycle is managed through this class.
 */
object LinkedInAudienceNetwork {
    /**
     * Written from an SDK coroutine and read from any thread, so it is volatile. It stays null
     * until an initialization succeeds, and stays null if the token fetch returns null. A shutdown
     * clears it.
     */
    @Volatile
    var bidderToken: String? = null
        private set

    /**
     * These are assigned by initialize. Shutdown assigns defaults when they are unset, because
     * reading an unassigned lateinit throws.
     */
    private lateinit var defaultCoroutineContext: CoroutineContext
    private lateinit var mainCoroutineContext: CoroutineContext
    private lateinit var ioCoroutineContext: CoroutineContext

    /**
     * Initialize LANSDK service with the default settings.
     *
     * @param appContext an android context
     * @param clientVersion the LANSDK client version
     * @param clientApiKey the LANSDK client API key
     * @param complete callback to indicate the success or failure of initialization
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit,
    ) {
        // Same defaults as the full overload, with the log prefix fixed to "LanSdk".
        initialize(
            appContext,
            clientVersion,
            clientApiKey,
            null,
            Dispatchers.Default,
            Dispatchers.Main,
            Dispatchers.IO,
            LogcatLoggingLevel.DISABLED,
            true,
            "LanSdk",
            complete
        )
    }

    /**
     * Initialize LANSDK service.
     *
     * @param appContext an android context
     * @param clientVersion the LANSDK client version
     * @param clientApiKey the LANSDK client API key
     * @param customNetworkServiceImpl optional custom network service
     * implementation if the client wishes to override the built-in LANSDK impl
     * @param defaultCoroutineContext optional custom coroutine context to use instead of LANSDK
     * default
     * @param mainCoroutineContext optional custom ui coroutine context to use instead of LANSDK
     * default
     * @param ioCoroutineContext optional custom i/o coroutine context to use instead of LANSDK
     * default
     * @param logcatLoggingLevel optional log level to use to control which level of logger would be
     * printed using Android Logcat
     * @param handleSdkCrashesGracefully optional arg to indicate if the SDK should handle crashes
     * gracefully, default is TRUE
     * @param prefixTag string to be added as prefix for each logger message
     * @param complete callback to indicate the success or failure of initialization
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService? = null,
        defaultCoroutineContext: CoroutineContext = Dispatchers.Default,
        mainCoroutineContext: CoroutineContext = Dispatchers.Main,
        ioCoroutineContext: CoroutineContext = Dispatchers.IO,
        logcatLoggingLevel: LogcatLoggingLevel = LogcatLoggingLevel.DISABLED,
        handleSdkCrashesGracefully: Boolean = true,
        prefixTag: String,
        complete: (Boolean) -> Unit,
    ) {
        // Stored before launching so that fetchBidderToken and the shutdown path reuse the
        // caller's contexts. Every call overwrites them, including repeat calls.
        this.defaultCoroutineContext = defaultCoroutineContext
        this.ioCoroutineContext = ioCoroutineContext
        this.mainCoroutineContext = mainCoroutineContext

        CoroutineScope(defaultCoroutineContext).launch {
            // A repeat call still reports true but does not fetch the bidder token again.
            if (isInitialized()) {
                getLogger()?.info(
                    LOG_SOURCE,
                    { "LANSDK is already initialized" }
                )
                withContext(mainCoroutineContext) { complete(true) }
                return@launch
            }

            val provider: ServiceProvider<*> = CoreServiceProvider
            // Bridge the callback-based provider initialization into this coroutine
            val isLANSDKInitialized =
                suspendCancellableCoroutine<Boolean> { continuation ->
                    provider.initialize(
                        appContext,
                        clientVersion,
                        clientApiKey,
                        customNetworkServiceImpl,
                        defaultCoroutineContext,
                        mainCoroutineContext,
                        ioCoroutineContext,
                        logcatLoggingLevel,
                        handleSdkCrashesGracefully,
                        prefixTag
                    ) { isInitialized ->
                        CoroutineScope(defaultCoroutineContext).launch {
                            // The provider callback may arrive after this coroutine was cancelled.
                            // The guard avoids resuming a continuation that is no longer active.
                            if (continuation.isActive) {
                                continuation.resume(isInitialized)
                            }
                        }
                    }
                }

            if (!isLANSDKInitialized) {
                getLogger()?.warn(
                    LOG_SOURCE,
                    { "LANSDK initialization failed" }
                )
            } else {
                // The token is fetched only after a successful initialization.
                bidderToken = fetchBidderToken()
                getLogger()?.info(
                    LOG_SOURCE,
                    { "LANSDK initialized successfully" }
                )
            }
            // complete always runs on the main context, for both success and failure.
            withContext(mainCoroutineContext) { complete(isLANSDKInitialized) }
        }
    }

    /**
     * fetch the lansdk initialization status
     *
     * @return true if the LANSDK is initialized successfully; false otherwise.
     */
    fun isInitialized() = CoreServiceProvider.isInitialized()

    /**
     * Shutdown LANSDK service.
     *
     * @param appContext an android context
     * @param complete callback to indicate the success or failure of shutdown
     */
    fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        // Shutdown may be called without any prior initialize, so default contexts are filled in
        // here.
        if (!::defaultCoroutineContext.isInitialized) {
            defaultCoroutineContext = Dispatchers.Default
        }
        if (!::mainCoroutineContext.isInitialized) {
            mainCoroutineContext = Dispatchers.Main
        }

        CoroutineScope(defaultCoroutineContext).launch {
            getLogger()?.info(
                LOG_SOURCE,
                { "Shutting down LANSDK" }
            )
            // This can initialize the SDK with placeholder credentials so the core shutdown has
            // state to tear down. It returns true only if that succeeded.
            val originalIsInitialized =
                initializeForShutdown(appContext)
            getLogger()?.info(
                LOG_SOURCE,
                { "LANSDK initialized before shutdown: $originalIsInitialized" }
            )
            if (originalIsInitialized) {
                // On this branch complete runs on whatever thread the core shutdown callback uses,
                // not on the main context.
                CoreServiceProvider.shutdown(appContext) { isShutdown ->
                    if (isShutdown) bidderToken = null
                    complete(isShutdown)
                }
            } else {
                withContext(mainCoroutineContext) { complete(false) }
            }
        }
    }

    /**
     * fetch the lansdk version
     *
     * @return a lansdk version String
     */
    fun getVersion(): String = CoreServiceProvider.version

    internal fun getLogger(): Logger? {
        return CoreServiceProvider.component?.logcatLogger()
    }

    /**
     * Requires defaultCoroutineContext to have been assigned. Returns null when the core service
     * is unavailable.
     */
    internal suspend fun fetchBidderToken(): String? {
        return withContext(defaultCoroutineContext) {
            val service = CoreServiceProvider.getService()
            if (service == null) {
                getLogger()?.warn(
                    LOG_SOURCE,
                    { "Core service is not available, cannot fetch bidder token" }
                )
                return@withContext null
            }
            return@withContext service.fetchBidderToken()
        }
    }

    private const val LOG_SOURCE = "LinkedInAudienceNetwork"

    private suspend fun initializeForShutdown(appContext: Context): Boolean =
        suspendCancellableCoroutine { continuation ->
            if (isInitialized()) {
                // When the SDK is already initialized, the flag is cleared and true is returned
                // without reinitializing.
                ServiceUtils.initializeForShutdown(appContext, false)
                if (continuation.isActive) continuation.resume(true)
                return@suspendCancellableCoroutine
            }
            // The flag is set for the duration of the placeholder initialize. It is cleared in
            // that call's callback before resuming.
            ServiceUtils.initializeForShutdown(appContext, true)
            // The short overload resets the stored contexts to Default, Main and IO, disables
            // logcat logging and uses the "LanSdk" prefix. Its callback runs on the main context,
            // so the resume is relaunched on the default context.
            initialize(
                appContext,
                "fakeClientVersion",
                "fakeClientApiKey"
            ) { isInitialized ->
                CoroutineScope(defaultCoroutineContext).launch {
                    ServiceUtils.initializeForShutdown(appContext, false)
                    if (continuation.isActive) {
                        continuation.resume(isInitialized)
                    }
                }
            }
        }
}
