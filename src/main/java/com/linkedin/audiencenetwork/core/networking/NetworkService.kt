/*
 * Puts request execution and a small model cache behind one interface. initialize reports its
 * outcome through the callback, and isInitialized can be asked afterwards.
 */
package com.linkedin.audiencenetwork.core.networking

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

/**
 * Sends the SDK's HTTP requests and keeps a cache of data models.
 */
interface NetworkService {
    fun initialize(complete: (result: Boolean) -> Unit)

    fun isInitialized(): Boolean

    /**
     * The interceptor is optional; TelemetryServiceImpl passes its auth interceptor and JSONObject
     * as the response class.
     */
    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor? = null
    )

    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    )

    fun shutdown()

    /**
     * Returns null when nothing usable is cached under the key; a null ttl on put leaves the entry
     * without an expiry time.
     */
    fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T?

    fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, value: T, ttl: Long?)

    fun removeDataFromCache(key: String): Boolean
}
