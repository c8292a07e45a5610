package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Use only for fetching AccessToken.
 *
 * @property impl implementation of AuthenticationService.
 * @property continuation resumed with the fetched AccessToken, or with null on failure.
 */
internal class AccessTokenResponseListener(
    private val impl: AuthenticationServiceImpl,
    private val continuation: CancellableContinuation<AccessToken?>
) : HttpResponseListener<JSONObject> {
    override fun onSuccess(response: HttpResponse<JSONObject>) {
        impl.logger.debug("AuthenticationServiceImpl", { "Received response for AccessToken request" })
        response.body?.let {
            // In JSON response, access token data is within "value"
            val accessTokenDataJSONObject = it.getJSONObject("value")
            val builder = impl.accessTokenBuilder.build(accessTokenDataJSONObject)
            // A token object missing its token or expiry builds to null, which fails the fetch.
            val accessToken = builder as AccessToken?
                ?: return onFailure("Response has no complete access token data")
            // The token is stored in memory and cache before resuming, so getAccessToken() already
            // returns it when fetchAccessToken() resumes.
            impl.accessTokenInMemory = accessToken
            // Cached until the token expires.
            impl.networkService.putDataModelInCache(
                "x-li-access-token",
                AccessToken.serializer(),
                accessToken,
                accessToken.expirationTimeInMillis()
            )
            // A cancelled or already resumed continuation is skipped; the token stays stored
            // either way.
            if (continuation.isActive) {
                continuation.resume(accessToken)
            }
        } ?: run {
            // Report the failure of fetching access token from the server if the response body is null
            impl.telemetryService.reportEvent(
                TelemetryEvent(
                    TelemetryEventType.ACCESS_TOKEN_FETCH_FAILED,
                    TelemetryEventSeverity.CRITICAL,
                    impl.clock.getCurrentTimestamp().timestampInMillis,
                    "Failed to fetch 'AccessToken' from server; reason: Response body is null"
                )
            )
            // A null body resumes with null, which initialize() treats as a failed initialization.
            if (continuation.isActive) {
                continuation.resume(null)
            }
        }
    }

    /**
     * A failure leaves any previously stored token untouched and resumes the caller with null.
     */
    override fun onFailure(reason: String, httpStatusCode: Int) {
        // Report the failure of fetching access token from the server
        impl.telemetryService.reportEvent(
            TelemetryEvent(
                TelemetryEventType.ACCESS_TOKEN_FETCH_FAILED,
                TelemetryEventSeverity.CRITICAL,
                impl.clock.getCurrentTimestamp().timestampInMillis,
                "Failed to fetch 'AccessToken' from server; reason: $reason, httpStatusCode: $httpStatusCode"
            )
        )
        if (continuation.isActive) {
            continuation.resume(null)
        }
    }
}
