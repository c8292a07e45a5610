package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import javax.inject.Provider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Http interceptor for intercepting the request with 'AccessToken'
 */
class AuthHttpInterceptor(
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    private val authenticationService: Provider<AuthenticationService>,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext
) : HttpInterceptor {

    /**
     * @returns true for all requests.
     */
    override fun shouldIntercept(httpRequest: HttpRequest) = true

    /**
     * This method is being executed before firing a network request.
     *
     * Attaches 'AccessToken' to the header of the network request before executing it.
     * If 'AccessToken' is not present in cache, triggers fetching it
     * on the IO 'CoroutineScope'.
     *
     * @returns HttpInterceptResult object depending upon if 'AccessToken' is found in the cache or not
     */
    override fun intercept(httpRequest: HttpRequest): HttpInterceptResult {
        // The service is resolved through the Provider on every intercept instead of being held as
        // a field.
        val accessToken = authenticationService.get().getAccessToken()
        logger.debug(
            logTag = TAG,
            message = {
                interceptRequestMessage(
                    request = httpRequest,
                    accessToken = accessToken
                )
            }
        )
        // With a cached token the request goes out authorised. Without one, the request is not
        // sent with a token at all.
        if (accessToken != null) {
            // For a token "abc" the header value is "Bearer abc", with a single space after the
            // prefix.
            httpRequest.headers[AUTHORIZATION_HEADER] = "$BEARER_TOKEN_PREFIX ${accessToken.token}"
            logger.debug(
                logTag = TAG,
                message = {
                    tokenAttachedMessage(request = httpRequest)
                }
            )
        } else {
            // The fetch runs fire-and-forget in a new scope. This request is not held or retried,
            // and every cache miss launches its own fetch.
            CoroutineScope(context = ioCoroutineContext).launch {
                authenticationService.get().fetchAccessToken()
            }
            // isIntercepted = false, together with FETCH_FAILED, tells the caller that no token
            // was attached and the request should be retried once the fetch has had time to
            // finish.
            return HttpInterceptResult(isIntercepted = false, errorMessage = FETCH_FAILED)
        }
        return HttpInterceptResult(isIntercepted = true, errorMessage = null)
    }

    /**
     * This method is being executed after the network request completes.
     * Revokes 'AccessToken' in the cache and fetches a new one on the IO 'CoroutineScope'
     *
     * @param httpResponse the response of the network request
     */
    override fun <T> intercept(httpResponse: HttpResponse<T>) {
        // Only a 401 discards the cached token. Other error statuses leave it in place.
        if (httpResponse.statusCode == 401) {
            logger.debug(
                logTag = TAG,
                message = {
                    unauthorizedMessage(response = httpResponse)
                }
            )
            // The token is revoked before the new fetch starts. Requests intercepted in the
            // meantime then find no token and take the miss path, instead of reusing the rejected
            // one.
            authenticationService.get().revokeAccessToken()
            CoroutineScope(context = ioCoroutineContext).launch {
                authenticationService.get().fetchAccessToken()
            }
        }
    }

    private companion object {
        private val TAG = AuthHttpInterceptor::class.java.simpleName

        const val AUTHORIZATION_HEADER = "Authorization"

        const val BEARER_TOKEN_PREFIX = "Bearer"

        const val FETCH_FAILED =
            "Failed to fetch 'AccessToken' from cache. " +
                "Triggered the request to fetch 'AccessToken' from server, " +
                "so retry this network request again after some time."

        fun interceptRequestMessage(request: HttpRequest, accessToken: AccessToken?) =
            "Intercepting request: $request \n" +
                " Fetching access token from cache. AccessToken found: ${accessToken != null}"

        fun tokenAttachedMessage(request: HttpRequest) =
            "Attached the 'AccessToken' in the header with key: '$AUTHORIZATION_HEADER' " +
                "for the request: $request"

        fun unauthorizedMessage(response: HttpResponse<*>) =
            "[${response.statusCode}] received from server. " +
                "Revoking the existing access token, and fetching a new one."
    }
}
