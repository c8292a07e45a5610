/*
 * Holds the parts of one request that HttpURLConnectionHelper writes onto a connection.
 */
package com.linkedin.audiencenetwork.core.networking

/**
 * An HTTP request: method, full URL, headers (interceptors may add to them) and body.
 */
class HttpRequest(
    val method: Method,
    val url: String,
    val headers: MutableMap<String, String>,
    val body: String?
) {
    enum class Method { GET, POST }

    /**
     * Prints only the method and URL, so logging a request leaves out its headers and body.
     */
    override fun toString() = "$method $url"
}
