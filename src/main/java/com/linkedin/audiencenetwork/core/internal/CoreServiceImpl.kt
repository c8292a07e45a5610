/*
 * Runs the SDK's core service. Its parts are asynchronous start-up and shutdown, a single system
 * connectivity callback shared by many user callbacks, app component callbacks, and bidder-token
 * fetching. initialize() and shutdown() each launch a coroutine on the default context and take
 * the shared mutex, so they run one after another in the order they get the lock. The shared state
 * is the initialized flag, the one system NetworkCallback, the set of user network callbacks and
 * the list of component callbacks. addNetworkCallback() and removeNetworkCallback() start and stop
 * the system callback as the user set fills and empties, and shutdown() clears all of it.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.internal.data.BidderTokenProvider
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType

import java.util.Collections

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The implementation of [CoreService]
 *
 * @param appContext The application context.
 * @param logger The [Logger] instance.
 * @param defaultCoroutineContext The default coroutine context to use.
 * @param ioCoroutineContext The IO coroutine context to use.
 * @param mainCoroutineContext The Main coroutine context to use.
 * @param mutex The [Mutex] instance.
 * @param connectivityManager The [ConnectivityManager] instance.
 * @param capabilitiesHelper The [CapabilitiesHelper] instance.
 */
internal class CoreServiceImpl(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
    private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    private val connectivityManager: ConnectivityManager,
    private val capabilitiesHelper: CapabilitiesHelper,
) : CoreService {
    companion object {
        private const val TAG = "CoreServiceImpl"
    }

    /**
     * Written only while the mutex is held, but read without it by isInitialized(), so it is
     * volatile to make the latest write visible to other threads.
     */
    @Volatile
    private var isCoreServiceInitialized: Boolean = false

    /**
     * When non-null, a system registration has been made or attempted. It is reset to null by
     * unregisterNetworkCallback(), which lets a later registerNetworkCallback() build a fresh one.
     */
    @Volatile
    private var networkCallback: NetworkCallback? = null
    /**
     * Filled by addAppComponentCallback() and emptied only by shutdown().
     */
    private val appComponentCallbacks = mutableListOf<AppComponentCallback>()

    /**
     * A synchronized set still needs an explicit lock on the set itself while iterating it, which
     * is why every forwarding loop below wraps forEach in synchronized(networkCallbackUsers).
     */
    private val networkCallbackUsers: MutableSet<NetworkCallback> =
        Collections.synchronizedSet(mutableSetOf<NetworkCallback>())

    @SuppressLint("MissingPermission")
    override fun initialize(complete: (Boolean) -> Unit) {
        logger.debug(TAG, { "initialize() called" })
        // initialize() returns at once. The result arrives later through complete.
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug(TAG, { "initialize: waiting for lock" })
            mutex.withLock {
                // A repeated call skips all setup but still reports true through complete.
                if (isCoreServiceInitialized) {
                    logger.debug(TAG, { "CoreService is already initialized" })
                } else {
                    // The scenario string is used only in the log line below; an empty string
                    // marks a normal start.
                    val initializeScenario =
                        if (ServiceUtils.isInitializedForShutdown(appContext)) {
                            // If initialize is called for shutdown scenario, don't register
                            // network callback.
                            "for_shutdown"
                        } else {
                            registerNetworkCallback()
                            ""
                        }

                    // The flag is set even when no network callback was registered, for example
                    // because permission is missing or the app is in the shutdown scenario.
                    isCoreServiceInitialized = true
                    logger.debug(TAG, { "initialize($initializeScenario) success? $isCoreServiceInitialized" })
                }

                // complete runs on the main context while the mutex is still held, so a shutdown()
                // queued meanwhile waits until complete returns.
                withContext(mainCoroutineContext) {
                    complete(isCoreServiceInitialized)
                }
            }
        }
    }

    override fun isInitialized(): Boolean {
        return isCoreServiceInitialized
    }

    override fun addAppComponentCallback(callback: () -> Unit) {
        // Each added callback is kept, so shutdown unregisters every one of them.
        AppComponentCallback(
            callback,
            logger,
            defaultCoroutineContext
        ).also {
            appComponentCallbacks.add(it)
            appContext.applicationContext.registerComponentCallbacks(it)
        }
    }

    override fun addNetworkCallback(callback: NetworkCallback) {
        logger.debug(TAG, { "addNetworkCallback: $callback" })
        // Because this is a set, adding the same callback twice keeps one entry, and a single
        // removeNetworkCallback() drops it.
        networkCallbackUsers.add(callback)
        // registerNetworkCallback() registers only when no system callback is registered yet, by
        // initialize() or an earlier user; later users just join the set.
        registerNetworkCallback()
    }

    override fun removeNetworkCallback(callback: NetworkCallback) {
        logger.debug(TAG, { "removeNetworkCallback: $callback" })
        networkCallbackUsers.remove(callback)
        // For example, after users A and B are added, removing A leaves one user and the system
        // callback stays. Removing B empties the set and unregisters it, so the next add registers
        // again.
        if (networkCallbackUsers.isEmpty()) {
            unregisterNetworkCallback()
        }
    }

    override suspend fun fetchBidderToken(): String {
        return withContext(ioCoroutineContext) {
            // A new provider is created on every call, so nothing is cached between fetches.
            val bidderTokenProvider = BidderTokenProvider(logger, appContext, ioCoroutineContext)
            val bidderToken = bidderTokenProvider.fetchBase64EncodedBidderToken()
            // If the component or its telemetry service is null, no event is sent, but the token
            // is still returned.
            CoreServiceProvider.component?.telemetryService()?.reportEvent(
                TelemetryEvent(
                    TelemetryEventType.BIDDER_TOKEN_GENERATION_COMPLETE,
                    TelemetryEventSeverity.INFO,
                    System.currentTimeMillis(),
                    "Successfully generated Base64 encoded bidder token: $bidderToken",
                ),
                true
            )
            bidderToken
        }
    }

    /**
     * Locking on this instance stops two concurrent addNetworkCallback() calls from both seeing a
     * null callback and registering twice.
     */
    @Synchronized
    private fun registerNetworkCallback() {
        logger.debug(TAG, { "registerNetworkCallback() called" })
        // One system callback serves every user, so a second one is never registered.
        if (networkCallback != null) return
        // The comparison with true treats a null answer the same as a denied permission.
        if (capabilitiesHelper.isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE) != true) {
            logger.debug(TAG, { "ACCESS_NETWORK_STATE permission not granted, network callback not registered" })
            return
        }

        // Forwards every system network event to all registered user callbacks.
        networkCallback = object : NetworkCallback() {

            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                logger.debug(TAG, { "onAvailable: $network" })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { callback ->
                        callback.onAvailable(network)
                    }
                }
            }

            // maxMsToLive is passed to each user unchanged.
            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
                logger.debug(TAG, { "onLosing: $network, maxMsToLive: $maxMsToLive" })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { callback ->
                        callback.onLosing(network, maxMsToLive)
                    }
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                logger.debug(TAG, { "onLost: $network" })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { callback ->
                        callback.onLost(network)
                    }
                }
            }

            override fun onUnavailable() {
                super.onUnavailable()
                logger.debug(TAG, { "onUnavailable" })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { callback ->
                        callback.onUnavailable()
                    }
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                logger.debug(TAG, { "onCapabilitiesChanged: $network, $networkCapabilities" })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { callback ->
                        callback.onCapabilitiesChanged(network, networkCapabilities)
                    }
                }
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties
            ) {
                super.onLinkPropertiesChanged(network, linkProperties)
                logger.debug(TAG, { "onLinkPropertiesChanged: $network, $linkProperties" })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { callback ->
                        callback.onLinkPropertiesChanged(network, linkProperties)
                    }
                }
            }

            override fun onBlockedStatusChanged(
                network: Network,
                blocked: Boolean
            ) {
                super.onBlockedStatusChanged(network, blocked)
                logger.debug(TAG, { "onBlockedStatusChanged: $network, blocked: $blocked" })
                // On devices below API 29 the blocked-status event is logged but not forwarded to
                // users.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    synchronized(networkCallbackUsers) {
                        networkCallbackUsers.forEach { callback ->
                            callback.onBlockedStatusChanged(network, blocked)
                        }
                    }
                }
            }
        }

        // The default-network registration is tried first. The Wi-Fi request is used only when
        // that call throws or no callback exists.
        if (!registerNetworkCallbackForApi24Plus()) {
            registerNetworkCallbackForApi21Plus()
        }
    }

    /**
     * Returns true only when registerDefaultNetworkCallback completed without throwing. A null
     * callback or any exception yields false, which triggers the fallback.
     */
    private fun registerNetworkCallbackForApi24Plus(): Boolean {
        return try {
            networkCallback?.let {
                connectivityManager.registerDefaultNetworkCallback(it)
                true
            } ?: false
        } catch (e: SecurityException) {
            logger.warn(TAG, { "SecurityException while registering default network callback" }, e)
            false
        } catch (e: Exception) {
            logger.warn(TAG, { "Failed to register default network callback" }, e)
            false
        }
    }

    private fun registerNetworkCallbackForApi21Plus() {
        try {
            networkCallback?.let {
                // This request matches only Wi-Fi transport, so on this path users hear only about
                // Wi-Fi networks rather than the default network.
                connectivityManager.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build(),
                    it
                )
            }
        } catch (e: Exception) {
            logger.warn(TAG, { "Failed to register network callback" }, e)
        }
    }

    /**
     * Does nothing when no system callback is held.
     */
    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                logger.warn(TAG, { "Failed to unregister network callback" }, e)
            }
            // Cleared even when unregistering threw, so the next registerNetworkCallback() creates
            // and registers a new callback.
            networkCallback = null
        }
    }

    override fun shutdown() {
        // Like initialize(), this returns immediately, and the teardown runs once the mutex is
        // free.
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug(TAG, { "shutdown() called" })
            mutex.withLock {
                // The flag is cleared first, so isInitialized() reports false as soon as teardown
                // begins.
                isCoreServiceInitialized = false

                // Emptying the users first means a system event that arrives before unregistering
                // finishes is forwarded to no one.
                networkCallbackUsers.clear()
                unregisterNetworkCallback()
                // Unregisters every component callback that was added.
                appComponentCallbacks.forEach {
                    appContext.applicationContext.unregisterComponentCallbacks(it)
                }
                appComponentCallbacks.clear()
            }
        }
    }
}
