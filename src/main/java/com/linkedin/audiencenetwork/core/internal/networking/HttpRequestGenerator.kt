/*
 * Assembles an HttpRequest from its parts: the server base and path with URL-encoded query
 * parameters appended, the caller's headers plus Content-Type and Accept, and the payload map as
 * one JSON body.
 */
package com.linkedin.audiencenetwork.core.internal.networking

import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Builds the SDK's requests to the LANSDK server, whose address is a setting: the system property
 * [SERVER_URL_PROPERTY].
 */
object HttpRequestGenerator {
    const val SERVER_URL_PROPERTY = "lansdk.server.url"
    private const val DEFAULT_SERVER_URL = "http://localhost:8080"

    /**
     * @param urlString the path on the server, e.g. "/lanSdkAccessTokens"
     * @param requestPayloadMap the body, sent as one JSON object of these fields
     * @param isInAppAuthentication whether the request authenticates the app itself (with its
     *     client secret) rather than going out with an access token
     */
    @Suppress("LongParameterList", "UNUSED_PARAMETER")
    fun generate(
        method: HttpRequest.Method,
        urlString: String,
        header: Map<String, String>,
        contentType: String,
        accept: String,
        requestParameters: Map<String, String>,
        requestPayloadMap: Map<String, String>,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        isInAppAuthentication: Boolean
    ): HttpRequest {
        // Keys and values are URL-encoded and joined with &; for example, q mapped to "a b" gives
        // q=a+b. An empty map gives no query and no question mark.
        val query = requestParameters.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        // The property is read on every call, so setting it before a request redirects that
        // request; when it is unset, the default base applies. For example, the result is base +
        // path + ?k=v.
        val url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL) + urlString +
            if (query.isEmpty()) "" else "?$query"
        // A copy, so the caller's map stays unchanged; the two headers set below replace any
        // entries with the same key.
        val headers = header.toMutableMap()
        headers["Content-Type"] = contentType
        headers["Accept"] = accept
        val body = try {
            JSONObject(requestPayloadMap as Map<*, *>).toString()
        } catch (exception: Exception) {
            // If the handler returns, the request is still built, with a null body. An empty
            // payload gives an empty JSON object.
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug("HttpRequestGenerator", { "Bad payload" }, exception)
            null
        }
        return HttpRequest(method, url, headers, body)
    }
}
