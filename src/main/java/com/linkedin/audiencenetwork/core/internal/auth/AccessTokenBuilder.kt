package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.data.DataModelBuilder
import com.linkedin.audiencenetwork.core.logging.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 *  Data model builder for AccessToken
 */
class AccessTokenBuilder(
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    private val clock: Clock
) : DataModelBuilder {

    /**
     * Creates the [AccessToken] from the JSONObject of the access token API response
     * @param response containing the response of access token generation API
     * @return [AccessToken] if creating it is successful else null
     */
    override fun build(response: JSONObject): DataModel? {
        try {
            // The retrieval time comes from the clock when the response is parsed, so the token's
            // lifetime is counted from that moment rather than from when the server issued it.
            return AccessToken(
                token = response.getString(JsonKeys.TOKEN),
                expiresInSeconds = response.getLong(JsonKeys.EXPIRES_IN_SECONDS),
                retrievalTimestampInMillis = clock.getCurrentTimestamp()
                    .timestampInMillis
            )
        } catch (exception: JSONException) {
            // getString and getLong throw JSONException when a key is missing or its value cannot
            // be converted. In that case the failure is logged and null is returned instead of
            // being thrown.
            logger.warn(
                logTag = TAG,
                message = { buildFailureMessage(jsonObject = response) },
                throwable = exception
            )
            return null
        }
    }

    /**
     * A JSON array response never yields a token. Only the JSONObject overload builds one.
     */
    override fun build(response: JSONArray) = null

    override suspend fun build(): DataModel? {
        return null
    }

    override suspend fun buildWithRestLiEncoding(): DataModel? {
        return null
    }

    private companion object {
        private val TAG = AccessTokenBuilder::class.java.simpleName

        private object JsonKeys {
            const val TOKEN = "token"
            const val EXPIRES_IN_SECONDS = "expiresInSeconds"
        }

        // Only the keys are logged, so that a token in the response never reaches the log
        private fun buildFailureMessage(jsonObject: JSONObject) =
            "Failed to build $TAG from JSONObject with keys: " +
                "${jsonObject.keys().asSequence().joinToString()}. " +
                "'${JsonKeys.TOKEN}' or '${JsonKeys.EXPIRES_IN_SECONDS}' value is missing"
    }
}
