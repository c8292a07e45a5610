/*
 * onFailure's status code defaults to -1 when no HTTP status exists.
 */
package com.linkedin.audiencenetwork.core.networking

/**
 * Receives the response to a request, or why there is none.
 */
interface HttpResponseListener<T> {
    fun onSuccess(response: HttpResponse<T>)

    fun onFailure(reason: String, httpStatusCode: Int = -1)
}
