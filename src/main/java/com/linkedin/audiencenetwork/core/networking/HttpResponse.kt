package com.linkedin.audiencenetwork.core.networking

/**
 * An HTTP response: its status code and, for a successful status, its parsed body.
 */
class HttpResponse<T>(val statusCode: Int, val body: T?)
