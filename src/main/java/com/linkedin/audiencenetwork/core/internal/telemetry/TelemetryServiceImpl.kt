/*
 * Queues events in a list guarded by its own monitor, and when the queue reaches the batch size or
 * a caller asks for an immediate send, it takes every queued event out. It then posts them as one
 * request outside the lock. The response callbacks run later, possibly on another thread, and lock
 * the same list to put a failed batch back at its head.
 */
package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Collects telemetry events and posts them to the LANSDK server in batches, or at once when asked,
 * as authorised requests: the interceptor attaches the access token, holds a batch back while
 * there is none, and revokes and refetches it on a 401. A batch that does not get through is kept
 * for the next post.
 */
internal class TelemetryServiceImpl(
    private val networkService: NetworkService,
    private val authHttpInterceptor: HttpInterceptor,
    private val logger: Logger,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
) : TelemetryService {
    /**
     * Shared by callers of reportEvent and by the response callbacks, so every read and write
     * holds this list's monitor.
     */
    private val pending = mutableListOf<TelemetryEvent>()

    override fun reportEvent(event: TelemetryEvent, sendImmediately: Boolean) {
        val batch = synchronized(pending) {
            pending.add(event)
            // Because synchronized is inline, this return leaves reportEvent itself. With nine
            // events queued, the tenth makes the size 10, which is not below 10, so the batch is
            // taken; the ninth call returned here.
            if (!sendImmediately && pending.size < BATCH_SIZE) return
            // Copying before clearing lets the request go out without the lock, so new events can
            // queue while it is in flight.
            pending.toList().also { pending.clear() }
        }
        val request = HttpRequestGenerator.generate(
            method = HttpRequest.Method.POST,
            urlString = "/lanSdkTelemetryEvents",
            header = emptyMap(),
            contentType = "application/json",
            accept = "application/json",
            requestParameters = emptyMap(),
            requestPayloadMap = mapOf("events" to Json.encodeToString(ListSerializer(TelemetryEvent.serializer()), batch)),
            liUncaughtExceptionHandler = liUncaughtExceptionHandler,
            isInAppAuthentication = false
        )
        networkService.execute(request, object : HttpResponseListener<JSONObject> {
            override fun onSuccess(response: HttpResponse<JSONObject>) {
                // HttpURLConnectionHelper hands error statuses to onSuccess with a null body, so
                // this check sends them down the same path as transport failures; a 401, for
                // example, becomes onFailure("HTTP 401", 401).
                if (response.statusCode !in 200..299) {
                    onFailure("HTTP ${response.statusCode}", response.statusCode)
                }
            }

            override fun onFailure(reason: String, httpStatusCode: Int) {
                logger.debug(TAG, { "Telemetry not sent, kept for the next post: $reason" })
                // Index 0 keeps older events ahead of newer ones. The list may now exceed the
                // batch size: 10 returned plus 1 new makes 11, and the next reportEvent call sends
                // all of them.
                synchronized(pending) { pending.addAll(0, batch) }
            }
        }, JSONObject::class.java, authHttpInterceptor)
    }

    override fun shutdown() {
        synchronized(pending) { pending.clear() }
    }

    private companion object {
        const val TAG = "TelemetryServiceImpl"
        const val BATCH_SIZE = 10
    }
}
