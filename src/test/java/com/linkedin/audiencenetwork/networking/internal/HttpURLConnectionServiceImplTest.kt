/*
 * Runs HttpURLConnectionServiceImpl against the test base's local server and records, in order,
 * what two interceptors and a response listener see. Both interceptors claim every request. In the
 * first call both let it proceed; in the second the first interceptor holds it back.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.LanSdkTestBase
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpURLConnectionServiceImplTest : LanSdkTestBase() {
    /**
     * Synchronized because interceptors and listener are called from the service's dispatchers,
     * not from the test thread.
     */
    private val seen = Collections.synchronizedList(mutableListOf<String>())

    private fun interceptor(name: String, proceed: Boolean) = object : HttpInterceptor {
        override fun shouldIntercept(httpRequest: HttpRequest) = true
        override fun intercept(httpRequest: HttpRequest) = HttpInterceptResult(proceed, null).also { seen.add("$name request") }
        override fun <T> intercept(httpResponse: HttpResponse<T>) {
            seen.add("$name response ${httpResponse.statusCode}")
        }
    }

    private val listener = object : HttpResponseListener<JSONObject> {
        override fun onSuccess(response: HttpResponse<JSONObject>) {
            seen.add("success ${response.statusCode} ${response.body}")
        }

        override fun onFailure(reason: String, httpStatusCode: Int) {
            seen.add("failure $httpStatusCode")
        }
    }

    @Test
    fun interceptorsSeeRequestsAndResponsesAndCanHoldARequestBack() {
        val service = HttpURLConnectionServiceImpl(Gson(), Dispatchers.Main, Dispatchers.IO)
        // The service gets its exception handler, logger and mutex through inject, after
        // construction.
        service.inject(exceptionHandler, logger, Mutex())
        val request = HttpRequest(HttpRequest.Method.POST, server.url() + "/lanSdkTelemetryEvents", mutableMapOf(), "{}")
        // Request interceptors run in list order, then response interceptors in the same order,
        // and a 401 with no body still reaches onSuccess, with a null body.
        service.execute(request, listener, JSONObject::class.java, listOf(interceptor("a", true), interceptor("b", true)))
        // Five entries: two requests, two responses and one listener call.
        awaitMain { seen.size == 5 }
        assertEquals(listOf("a request", "b request", "a response 401", "b response 401", "success 401 null"), seen)

        seen.clear()
        // The false from "a" stops the request: "b" is never asked, no response interceptors run,
        // and onFailure gets -1 because no HTTP status exists.
        service.execute(request, listener, JSONObject::class.java, listOf(interceptor("a", false), interceptor("b", true)))
        awaitMain { seen.size == 2 }
        assertEquals(listOf("a request", "failure -1"), seen)
    }
}
