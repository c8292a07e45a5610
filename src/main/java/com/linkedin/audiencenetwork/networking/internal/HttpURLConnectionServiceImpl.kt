/*
 * Implements the network service on top of HttpURLConnection, running requests in coroutines on
 * the IO context. inject must supply the logger, exception handler and mutex before any other
 * method runs, because those fields are lateinit. initialize sets a volatile flag while holding
 * the mutex, then reports the result on the main context. execute first checks the request against
 * the interceptors, then opens a connection and hands parsing to HttpURLConnectionHelper through a
 * listener wrapper that shows successful responses to the interceptors. The cache methods store
 * nothing.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

internal class HttpURLConnectionServiceImpl(
    private val gson: Gson,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) : NetworkService {

    /**
     * Set only by inject; reading any of these lateinit fields before inject throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    private lateinit var logger: Logger
    /**
     * Volatile so that isInitialized, which reads without the mutex, sees writes made from IO
     * coroutines.
     */
    @Volatile private var isHttpURLConnectionServiceInitialized = false
    private lateinit var mutex: Mutex

    /**
     * Must be called before initialize, execute or shutdown, all of which use the logger and the
     * mutex.
     */
    fun inject(liUncaughtExceptionHandler: LiUncaughtExceptionHandler, logger: Logger, mutex: Mutex) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.mutex = mutex
    }

    override fun initialize(complete: (result: Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, { "Initializing HttpURLConnectionService" })
            // The lock serializes concurrent initialize calls, and it stays held while the
            // callback runs on the main context, so a second call waits for the first callback to
            // finish.
            mutex.withLock {
                if (isHttpURLConnectionServiceInitialized) {
                    logger.debug(TAG, { "HttpURLConnectionService is already initialized" })
                } else {
                    isHttpURLConnectionServiceInitialized = true
                }

                // Both branches leave the flag true, so the callback normally receives true.
                withContext(mainCoroutineContext) {
                    complete.invoke(isHttpURLConnectionServiceInitialized)
                }
            }
        }
    }

    override fun isInitialized() = isHttpURLConnectionServiceInitialized

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?
    ) {
        // A null interceptor becomes an empty list, so the list overload runs with no
        // interception.
        val httpInterceptors = httpInterceptor?.let {
            listOf(it)
        } ?: listOf()
        execute(request, listener, responseClass, httpInterceptors)
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        // Logged on the caller's thread; the method then returns at once, and results arrive later
        // through the listener from the IO context.
        logger.debug(TAG, { "Executing request: ${request.url}" })
        CoroutineScope(ioCoroutineContext).launch {

            // Interceptors run in list order. The first one that matches and returns isIntercepted =
            // false stops the loop, so no connection is opened.
            httpInterceptors.forEach {
                if (it.shouldIntercept(request) && !it.intercept(request).isIntercepted) {
                    val reason = "One of the HttpInterceptors doesn't want to proceed, returning the request"
                    logger.warn(TAG, { reason })
                    listener.onFailure(reason)
                    return@launch
                }
            }

            // On success, each interceptor that matches the request sees the response before the
            // caller's listener does. Failures go straight to the caller.
            val connectionListener = object : HttpResponseListener<T> {
                override fun onSuccess(response: HttpResponse<T>) {
                    httpInterceptors.forEach {
                        if (it.shouldIntercept(request)) {
                            it.intercept(response)
                        }
                    }
                    listener.onSuccess(response)
                }

                override fun onFailure(reason: String, httpStatusCode: Int) =
                    listener.onFailure(reason, httpStatusCode)
            }

            // The connection is created before the try, so the finally block always has a
            // connection to disconnect.
            val url: URL = URL(request.url)
            val httpURLConnection = url.openConnection() as HttpURLConnection

            try {
                HttpURLConnectionHelper.addFieldsInRequest(httpURLConnection, request)
                httpURLConnection.connect()
                HttpURLConnectionHelper.handleNetworkResponse(
                    httpURLConnection,
                    responseClass,
                    connectionListener,
                    gson,
                    logger
                )
            } catch (e: Exception) {
                // Any exception from setting fields, connecting or handling the response becomes a
                // single-argument onFailure that carries the exception message.
                logger.error(TAG, { "Request failed: ${e.message}" })
                listener.onFailure("Request failed: ${e.message}")
            } finally {
                // Runs after success, after a reported failure and after an exception, releasing
                // the connection in each case.
                httpURLConnection.disconnect()
            }
        }
    }

    /**
     * Clears the flag later on the IO context and without the mutex, so isInitialized can still
     * return true right after this call.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, { "Shutting down HttpURLConnectionService" })
            isHttpURLConnectionServiceInitialized = false
        }
    }

    /**
     * Caching is not backed by storage: get returns null, put discards the value, and remove
     * reports true.
     */
    override fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T? {
        // no-op
        return null
    }

    override fun <T> putDataModelInCache(
        key: String,
        serializer: SerializationStrategy<T>,
        value: T,
        ttl: Long?
    ) {
        // no-op
    }

    override fun removeDataFromCache(key: String): Boolean {
        return true
    }

    private companion object {
        private const val TAG = "HttpURLConnectionServiceImpl"
    }
}
