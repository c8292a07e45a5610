/*
 * Authenticates the SDK with the server and keeps the resulting access token available to the rest
 * of the SDK. initialize() runs on the IO context under a mutex: it loads or creates a client
 * session UUID, then suspends in fetchAccessToken() until AccessTokenResponseListener resumes it
 * with a token or null. On success the listener stores the token both in accessTokenInMemory and
 * in the network cache under "x-li-access-token", and getAccessToken() reads from those two places
 * in that order. revokeAccessToken() and shutdown() clear that state and rotate the session UUID.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.content.Context
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import java.util.UUID
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

/**
 * AuthenticationService implementation.
 *
 * @property appContext android OS's application Context, required to check if the SDK is initialized for shutdown.
 * @property logger can write logs to different streams.
 * @property liUncaughtExceptionHandler internal exception handler for SDK.
 * @property ioCoroutineContext to run I/O work.
 * @property mainCoroutineContext to deliver the initialization result on the main thread.
 * @property mutex to lock initialization.
 * @property keyValueStore can persist data models.
 * @property clientApiKey the key the SDK sends to the LAN servers to obtain an access token.
 * @property networkService can send HTTP requests.
 * @property accessTokenBuilder builds AccessToken data model.
 * @property lanSdkDataProvider provides the LAN SDK client data.
 * @property telemetryService can write telemetry events.
 * @property clock can get current timestamp.
 */
@SuppressWarnings("LongParameterList")
internal class AuthenticationServiceImpl(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") internal val logger: Logger,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    @ModuleType("CORE_MODULE") private val keyValueStore: KeyValueStore,
    @SdkProperty("CLIENT_API_KEY") private val clientApiKey: String,
    internal val networkService: NetworkService,
    internal val accessTokenBuilder: AccessTokenBuilder,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>,
    internal val telemetryService: TelemetryService,
    internal val clock: Clock
) : AuthenticationService {
    /**
     * Set to true only when the app is initialized for shutdown or a token fetch succeeds.
     * shutdown() resets it to false, so a later initialize() runs the full sequence again.
     */
    @Volatile
    private var isAuthenticationServiceInitialized = false

    /**
     * Stays empty until initialize() loads or generates a value, and getClientSessionUUID()
     * returns it unchanged.
     */
    private var sessionUuid: String = ""
    /**
     * Written by AccessTokenResponseListener after a successful fetch and cleared by
     * revokeAccessToken(). getAccessToken() checks this field before falling back to the cache.
     */
    internal var accessTokenInMemory: AccessToken? = null

    /**
     * Returns immediately, and the result is delivered later through the callback. The callback
     * runs on the main context on every call, including repeated calls made after initialization
     * has already succeeded.
     */
    override fun initialize(complete: (success: Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("AuthenticationServiceImpl", { "initialize() called" })
            // Serializes concurrent calls. A caller that waits for the lock either finds the flag
            // already set, or retries the fetch if the earlier attempt failed.
            mutex.withLock {
                if (isAuthenticationServiceInitialized) {
                    logger.debug("AuthenticationServiceImpl", { "Already initialized" })
                } else {
                    val isInitializedScenario: String
                    // In this case the session UUID and the token fetch are skipped entirely, and
                    // the service is still reported as initialized.
                    if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        isAuthenticationServiceInitialized = true
                        isInitializedScenario = "for_shutdown"
                    } else {
                        val currentClientSessionUUID = keyValueStore.getString("CLIENT_SESSION_UUID")
                        // A missing or empty stored UUID gets a fresh random UUID. Any other
                        // stored value is reused, so the session stays the same across restarts
                        // until revokeAccessToken() runs.
                        if (currentClientSessionUUID.isNullOrEmpty()) {
                            refreshClientSessionUUID()
                        } else {
                            sessionUuid = currentClientSessionUUID
                        }
                        // A failed request, a null body or incomplete token data all resume the
                        // fetch with null, and any of these leaves the flag false.
                        isAuthenticationServiceInitialized = (fetchAccessToken() != null)
                        isInitializedScenario = ""
                    }
                    logger.debug("AuthenticationServiceImpl", { "initialize($isInitializedScenario) success? $isAuthenticationServiceInitialized" })
                }
                // The mutex is still held at this point, so the next initialize() cannot start
                // until this callback has returned.
                withContext(mainCoroutineContext) {
                    complete(isAuthenticationServiceInitialized)
                }
            }
        }
    }

    /**
     * sessionUuid changes right away, but the store write runs in its own coroutine. This method
     * therefore returns before the new value is persisted.
     */
    private fun refreshClientSessionUUID() {
        sessionUuid = UUID.randomUUID().toString()
        CoroutineScope(ioCoroutineContext).launch {
            keyValueStore.put("CLIENT_SESSION_UUID", sessionUuid)
        }
    }

    /**
     * Validity is judged from the token's expiry, not from the initialized flag. A token that was
     * fetched successfully but has since expired makes this return false.
     */
    override fun isInitialized(): Boolean {
        val currentAccessToken = getAccessToken()
        currentAccessToken?.let {
            return !it.hasExpired(clock.getCurrentTimestamp().timestampInMillis)
        }
        return false
    }

    override fun getClientSessionUUID(): String {
        return sessionUuid
    }

    /**
     * A token found in the cache is returned but not copied into accessTokenInMemory, so the cache
     * is read again on each call while memory is empty.
     */
    override fun getAccessToken(): AccessToken? {
        var currentAccessToken: AccessToken? = accessTokenInMemory

        if (currentAccessToken == null) {
            currentAccessToken = networkService.getCachedDataModel(
                "x-li-access-token",
                AccessToken.serializer()
            )
        }

        currentAccessToken?.let {
            return it
        } ?: run {
            telemetryService.reportEvent(
                TelemetryEvent(
                    TelemetryEventType.ACCESS_TOKEN_READ_FROM_CACHE_FAILED,
                    TelemetryEventSeverity.WARNING,
                    clock.getCurrentTimestamp().timestampInMillis,
                    "Couldn't read 'AccessToken' from network cache"
                )
            )
        }
        return null
    }

    /**
     * Clears the in-memory token and rotates the session UUID. The return value reflects only
     * whether the cache entry was removed.
     */
    override fun revokeAccessToken(): Boolean {
        refreshClientSessionUUID()
        accessTokenInMemory = null
        return networkService.removeDataFromCache("x-li-access-token")
    }

    /**
     * Sends a POST action "create" carrying the client JSON and the client API key. Its cached
     * data is switched to the IO context for the duration of the call.
     */
    override suspend fun fetchAccessToken(): AccessToken? = withContext(ioCoroutineContext) {
        val request = HttpRequestGenerator.generate(
            method = HttpRequest.Method.POST,
            urlString = "/lanSdkAccessTokens",
            header = mapOf("X-RestLi-Method" to "action"),
            contentType = "text/plain",
            accept = "application/json",
            requestParameters = mapOf("action" to "create"),
            requestPayloadMap = mapOf(
                "lanSdkClient" to lanSdkDataProvider.get().getLanSdkClientInJSONFormat(),
                "clientSecret" to clientApiKey
            ),
            liUncaughtExceptionHandler = liUncaughtExceptionHandler,
            isInAppAuthentication = true
        )
        // Suspends until the listener resumes the continuation. The listener checks isActive
        // first, so it does nothing if the caller was cancelled in the meantime.
        suspendCancellableCoroutine<AccessToken?> { continuation ->
            networkService.execute(request, AccessTokenResponseListener(this@AuthenticationServiceImpl, continuation), JSONObject::class.java)
        }
    }

    /**
     * Works asynchronously and without taking the mutex. The flag reset and the token revocation
     * therefore happen after this method returns.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.info("AuthenticationServiceImpl", { "shutdown() called" })
            isAuthenticationServiceInitialized = false
            revokeAccessToken()
        }
    }
}
