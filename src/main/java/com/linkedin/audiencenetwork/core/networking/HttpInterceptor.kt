/*
 * Declares hooks on both sides of a request. The request side returns a result that says whether
 * the request goes on and why not; the response side returns nothing and can only observe.
 */
package com.linkedin.audiencenetwork.core.networking

/**
 * Whether an intercepted request goes out, and why not.
 */
data class HttpInterceptResult(val isIntercepted: Boolean, val errorMessage: String?)

/**
 * Sees the requests it wants before they go out, and their responses.
 */
interface HttpInterceptor {
    fun shouldIntercept(httpRequest: HttpRequest): Boolean

    fun intercept(httpRequest: HttpRequest): HttpInterceptResult

    fun <T> intercept(httpResponse: HttpResponse<T>)
}
