/*
 * Splits one exchange into two steps. addFieldsInRequest must run first, because it sets the
 * method, timeouts and headers and writes the body, and the connection cannot be changed once it
 * is connected. handleNetworkResponse then reads the status and body and reports to the listener.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes a request into an HttpURLConnection and reads its response.
 */
internal object HttpURLConnectionHelper {
    /**
     * Applied to both connect and read, so a request can wait up to 15 seconds for each.
     */
    private const val TIMEOUT_MILLIS = 15_000

    fun addFieldsInRequest(connection: HttpURLConnection, request: HttpRequest) {
        connection.requestMethod = request.method.name
        connection.connectTimeout = TIMEOUT_MILLIS
        connection.readTimeout = TIMEOUT_MILLIS
        // Headers are set before the body is written, because opening the output stream connects,
        // and setting a property after connecting throws IllegalStateException.
        request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        request.body?.let { body ->
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
    }

    /**
     * Every answered request is a response with its status code, so interceptors see error
     * statuses too; only a successful status has a body, parsed as [responseClass]. A body that
     * does not parse is a failure.
     */
    fun <T> handleNetworkResponse(
        connection: HttpURLConnection,
        responseClass: Class<T>,
        listener: HttpResponseListener<T>,
        gson: Gson,
        logger: Logger
    ) {
        // Reading the status code sends the request if it has not gone yet and blocks until the
        // response headers arrive.
        val statusCode = connection.responseCode
        logger.debug("HttpURLConnectionHelper", { "[$statusCode] ${connection.url}" })
        // Returning before inputStream is touched matters, because HttpURLConnection's inputStream
        // throws IOException for statuses of 400 and above.
        if (statusCode !in 200..299) {
            listener.onSuccess(HttpResponse(statusCode, null))
            return
        }
        // The whole body is read into memory as one string before it is parsed.
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        val body = try {
            @Suppress("UNCHECKED_CAST")
            when (responseClass) {
                JSONObject::class.java -> JSONObject(text) as T
                JSONArray::class.java -> JSONArray(text) as T
                String::class.java -> text as T
                else -> gson.fromJson(text, responseClass)
            }
        } catch (exception: Exception) {
            // For example, a 200 reply of plain text with responseClass JSONObject throws
            // JSONException here, and the listener receives onFailure with status 200.
            listener.onFailure("Malformed response: ${exception.message}", statusCode)
            return
        }
        listener.onSuccess(HttpResponse(statusCode, body))
    }
}
