/*
 * CoreModule binds this to AuthenticationServiceImpl. getAccessToken returns the token held now,
 * possibly null, while fetchAccessToken suspends and may also yield null.
 */
package com.linkedin.audiencenetwork.core.auth

/**
 * Authenticates the SDK with the LANSDK server: the access token and the client session UUID.
 */
interface AuthenticationService {
    fun initialize(complete: (success: Boolean) -> Unit)

    fun isInitialized(): Boolean

    fun getClientSessionUUID(): String

    fun getAccessToken(): AccessToken?

    fun revokeAccessToken(): Boolean

    suspend fun fetchAccessToken(): AccessToken?

    fun shutdown()
}
