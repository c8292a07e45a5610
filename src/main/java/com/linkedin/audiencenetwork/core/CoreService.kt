/*
 * CoreModule binds this contract to CoreServiceImpl, one per CoreComponent. initialize reports
 * success through its callback rather than a return value. fetchBidderToken suspends, so it must
 * be called from a coroutine.
 */
package com.linkedin.audiencenetwork.core

import android.net.ConnectivityManager.NetworkCallback

/**
 * The SDK's core service: network callbacks shared by the modules, app component callbacks and
 * the bidder token.
 */
interface CoreService {
    fun initialize(complete: (Boolean) -> Unit)

    fun isInitialized(): Boolean

    fun addAppComponentCallback(callback: () -> Unit)

    fun addNetworkCallback(callback: NetworkCallback)

    fun removeNetworkCallback(callback: NetworkCallback)

    suspend fun fetchBidderToken(): String

    fun shutdown()
}
