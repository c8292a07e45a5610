/*
 * On the IO context, reads the client record and clock from the current CoreComponent, puts them
 * in one JSON object and Base64-encodes its UTF-8 bytes.
 */
package com.linkedin.audiencenetwork.core.internal.data

import android.content.Context
import android.util.Base64
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Makes the bidder token that identifies this SDK client in ad auctions: the session's LanSdkClient
 * and the time it was made, as Base64 JSON.
 */
internal class BidderTokenProvider(
    private val logger: Logger,
    private val appContext: Context,
    private val ioCoroutineContext: CoroutineContext
) {
    suspend fun fetchBase64EncodedBidderToken(): String = withContext(ioCoroutineContext) {
        // With no component, the client falls back to an empty JSON object and the time to
        // System.currentTimeMillis(), so a token is still made.
        val component = CoreServiceProvider.component
        val client = component?.lanSdkDataProvider()?.getLanSdkClientInJSONFormat() ?: "{}"
        val timestamp = component?.clock()?.getCurrentTimestamp()?.timestampInMillis ?: System.currentTimeMillis()
        // JSONObject(client) throws JSONException if the provider's string is not a JSON object.
        val token = JSONObject()
            .put("lanSdkClient", JSONObject(client))
            .put("timestampInMillis", timestamp)
        logger.debug("BidderTokenProvider", { "Bidder token made for ${appContext.packageName}" })
        // NO_WRAP keeps the token on one line, without the line breaks Base64 would otherwise
        // insert.
        Base64.encodeToString(token.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
}
