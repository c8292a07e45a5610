/*
 * Keeps, for each key, the name of the DataStorageType that holds its value, in a private shared
 * preferences file. Every access switches to the IO context, and writes use commit(), so they
 * finish before the call returns.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.annotation.SuppressLint
import android.content.Context
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/** Where the key-value store keeps a key's value. */
enum class DataStorageType { SHARED_PREFERENCES, FILE }

/**
 * The key-value store's directory: for each key, which storage holds its value.
 */
@SuppressLint("ApplySharedPref")
internal class DirectorySharedPreferences(
    private val appContext: Context,
    private val ioCoroutineContext: CoroutineContext
) {
    /**
     * Opened on first use, which happens inside withContext, so the preferences load on the IO
     * context.
     */
    private val directory by lazy {
        appContext.getSharedPreferences("linkedinAudienceNetworkKeyValueStoreDirectory", Context.MODE_PRIVATE)
    }

    suspend fun getFromDirectory(key: String): DataStorageType? = withContext(ioCoroutineContext) {
        // A missing key gives null. A stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        directory.getString(key, null)?.let { DataStorageType.valueOf(it) }
    }

    suspend fun containsInDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        directory.contains(key)
    }

    suspend fun removeFromDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        directory.edit().remove(key).commit()
    }

    suspend fun storeInDirectory(key: String, dataStorageType: DataStorageType): Boolean =
        withContext(ioCoroutineContext) {
            // Storing a key again overwrites its type. The result is commit()'s success flag.
            directory.edit().putString(key, dataStorageType.name).commit()
        }
}
