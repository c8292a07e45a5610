/*
 * Stores one boolean in private shared preferences, so the value outlives the process. It reads
 * false until initializeForShutdown has written it.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context

/**
 * Keeps whether the SDK is being initialized only so that it can be shut down; the services then
 * skip their network work.
 */
object ServiceUtils {
    private const val PREFERENCES = "linkedinAudienceNetworkServiceUtils"
    private const val FOR_SHUTDOWN = "INITIALIZED_FOR_SHUTDOWN"

    fun initializeForShutdown(appContext: Context, forShutdown: Boolean) {
        // commit() writes synchronously, so a read right after this call sees the new value.
        appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(FOR_SHUTDOWN, forShutdown).commit()
    }

    fun isInitializedForShutdown(appContext: Context): Boolean =
        appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(FOR_SHUTDOWN, false)
}
