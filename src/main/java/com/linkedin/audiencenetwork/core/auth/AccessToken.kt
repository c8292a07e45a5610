/*
 * Derives a token's expiry from its retrieval time and lifetime.
 */
package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.data.DataModel
import kotlinx.serialization.Serializable

/**
 * An access token from the LANSDK server, valid for expiresInSeconds from its retrieval.
 */
@Serializable
data class AccessToken(
    val token: String,
    val expiresInSeconds: Long,
    val retrievalTimestampInMillis: Long
) : DataModel {
    /**
     * For example, a token retrieved at 1_000_000 ms with expiresInSeconds 3600 expires at
     * 1_000_000 + 3_600_000 = 4_600_000 ms.
     */
    fun expirationTimeInMillis() = retrievalTimestampInMillis + expiresInSeconds * 1000

    /**
     * The expiration instant itself already counts as expired.
     */
    fun hasExpired(nowInMillis: Long) = nowInMillis >= expirationTimeInMillis()
}
