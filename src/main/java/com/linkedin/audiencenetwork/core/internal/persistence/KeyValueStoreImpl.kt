/*
 * Stores key-value data for one module by splitting it between a SharedPreferences-backed store
 * and a file store, and keeps a separate directory that maps each key to the store holding it.
 * Every write first clears whatever the key held before, then writes to the chosen store, then
 * records the store in the directory. Only JSON objects, byte arrays and streams of at least 2 MiB
 * go to files; everything else goes to SharedPreferences. Every read first asks the directory
 * where the key lives, so a value with no directory entry reads as absent. All work runs on the
 * injected IO coroutine context.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.io.use
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Implementation of KeyValueStore.
 *
 * Manages the workflow between SharedPreferencesStorage and FileStorage for storing data in the key
 * value store.
 */
internal class KeyValueStoreImpl(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    gson: Gson
) : KeyValueStore {

    /**
     * File-backed store; it receives only large JSON objects, byte arrays and streams routed
     * through putInFile.
     */
    private val fileStorage: FileStorage = FileStorage(
        appContext,
        moduleName,
        logger,
        ioCoroutineContext,
        liUncaughtExceptionHandler)
    /**
     * SharedPreferences-backed store that holds every scalar, set and DataModel, plus JSON, byte
     * and stream values below the size threshold.
     */
    private val sharedPreferencesStorage: SharedPreferencesStorage = SharedPreferencesStorage(
        appContext,
        moduleName,
        logger,
        ioCoroutineContext,
        liUncaughtExceptionHandler,
        gson
    )
    /**
     * Directory mapping each key to its DataStorageType; reads, contains and remove all consult it
     * first.
     */
    private val directorySharedPreferences =
        DirectorySharedPreferences(appContext, ioCoroutineContext)

    /**
     * File store initialization runs asynchronously, so the constructor returns before it
     * completes.
     */
    init {
        CoroutineScope(ioCoroutineContext).launch {
            // The injected mutex is held while initializeAll runs, so any other holder of the same
            // mutex waits for it.
            mutex.withLock {
                initializeStores()
            }
        }
    }

    /**
     * Like the other scalar overloads, the result is the Boolean from
     * putInSharedPreferencesStorage: true only if both the value and its directory entry were
     * written.
     */
    override suspend fun put(key: String, value: String) = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Boolean) = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Int) = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Long) = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Float) = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>) = withContext(ioCoroutineContext) {
        putSetInSharedPreferencesStorage(key, value, elementClass)
    }

    override suspend fun put(key: String, data: JSONObject) = withContext(ioCoroutineContext) {
        // JSON size is measured on its string form, so a 3 MiB serialized object goes to a file.
        if (dataIsLarge(data)) {
            putInFile(key, data)
        } else {
            putInSharedPreferencesStorage(key, data)
        }
    }

    override suspend fun put(key: String, data: ByteArray) = withContext(ioCoroutineContext) {
        if (dataIsLarge(data)) {
            putInFile(key, data)
        } else {
            putInSharedPreferencesStorage(key, data)
        }
    }

    /**
     * The stream is closed after reading, and the whole payload is held in memory before it is
     * routed.
     */
    override suspend fun put(key: String, stream: InputStream) = withContext(ioCoroutineContext) {
        // The stream can only be read once, so buffer it before measuring its size
        val bytes = stream.use { it.readBytes() }
        if (dataIsLarge(bytes)) {
            // A fresh stream over the buffered bytes is passed on because the original stream is
            // already closed.
            putInFile(key, bytes.inputStream())
        } else {
            putInSharedPreferencesStorage(key, bytes.inputStream())
        }
    }

    override suspend fun put(key: String, model: DataModel) = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, model)
    }

    override suspend fun getString(key: String): String? = withContext(ioCoroutineContext) {
        // A key with no directory entry yields null without touching either store.
        val storage = getStorageInformation(key) ?: return@withContext null
        // Scalar values are only ever written to SharedPreferences, so a FILE entry also yields
        // null.
        if (storage == DataStorageType.SHARED_PREFERENCES) {
            return@withContext getFromSharedPreferencesStorage(key, String::class)
        }
        return@withContext null
    }

    override suspend fun getBoolean(key: String): Boolean? = withContext(ioCoroutineContext) {
        val storage = getStorageInformation(key) ?: return@withContext null
        if (storage == DataStorageType.SHARED_PREFERENCES) {
            return@withContext getFromSharedPreferencesStorage(key, Boolean::class)
        }
        return@withContext null
    }

    override suspend fun getInt(key: String): Int? = withContext(ioCoroutineContext) {
        val storage = getStorageInformation(key) ?: return@withContext null
        if (storage == DataStorageType.SHARED_PREFERENCES) {
            return@withContext getFromSharedPreferencesStorage(key, Int::class)
        }
        return@withContext null
    }

    override suspend fun getLong(key: String): Long? = withContext(ioCoroutineContext) {
        val storage = getStorageInformation(key) ?: return@withContext null
        if (storage == DataStorageType.SHARED_PREFERENCES) {
            return@withContext getFromSharedPreferencesStorage(key, Long::class)
        }
        return@withContext null
    }

    override suspend fun getFloat(key: String): Float? = withContext(ioCoroutineContext) {
        val storage = getStorageInformation(key) ?: return@withContext null
        if (storage == DataStorageType.SHARED_PREFERENCES) {
            return@withContext getFromSharedPreferencesStorage(key, Float::class)
        }
        return@withContext null
    }

    override suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? = withContext(ioCoroutineContext) {
        val storage = getStorageInformation(key) ?: return@withContext null
        if (storage == DataStorageType.SHARED_PREFERENCES) {
            return@withContext getSetFromSharedPreferencesStorage(key, elementClass)
        }
        return@withContext null
    }

    override suspend fun getJSONObject(key: String): JSONObject? = withContext(ioCoroutineContext) {
        val storage = getStorageInformation(key) ?: return@withContext null
        // The when is exhaustive over both storage types, so JSON can be read from either store.
        return@withContext when (storage) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, JSONObject::class)
            DataStorageType.FILE -> fileStorage.get(key, JSONObject::class)
        }
    }

    override suspend fun getByteArray(key: String): ByteArray? = withContext(ioCoroutineContext) {
        val storage = getStorageInformation(key) ?: return@withContext null
        return@withContext when (storage) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, ByteArray::class)
            DataStorageType.FILE -> fileStorage.get(key, ByteArray::class)
        }
    }

    override suspend fun getInputStream(key: String): InputStream? = withContext(ioCoroutineContext) {
        val storage = getStorageInformation(key) ?: return@withContext null
        return@withContext when (storage) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, InputStream::class)
            DataStorageType.FILE -> fileStorage.get(key, InputStream::class)
        }
    }

    override suspend fun <T : DataModel> getDataModel(
        key: String,
        modelClass: KClass<T>
    ): DataModel? =
        withContext(ioCoroutineContext) {
            val storage = getStorageInformation(key) ?: return@withContext null
            return@withContext when (storage) {
                // Data models are never written to files, so any other storage type yields null.
                DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.getDataModel(
                    key,
                    modelClass
                )
                else -> null
            }
        }

    override suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        // The directory entry alone is not enough: the chosen store must also report the key.
        val storage = getStorageInformation(key) ?: return@withContext false
        return@withContext when (storage) {
            DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.contains(key)
            DataStorageType.FILE -> fileStorage.contains(key)
        }
    }

    /**
     * Removal takes three steps, and any failing step returns false: look up the storage type,
     * drop the directory entry, then delete the data. The directory entry is gone before the data
     * is deleted, so a failed delete leaves data that reads as absent.
     */
    override suspend fun remove(key: String): Boolean = withContext(ioCoroutineContext) {
        val storage = getStorageInformation(key) ?: return@withContext false
        if (!directorySharedPreferences.containsInDirectory(key)) {
            return@withContext false
        }
        if (!directorySharedPreferences.removeFromDirectory(key)) {
            return@withContext false
        }
        return@withContext remove(key, storage)
    }

    override suspend fun clear(): Boolean = withContext(ioCoroutineContext) {
        // The && short-circuits, so if clearing SharedPreferences fails, the file store is not
        // cleared.
        sharedPreferencesStorage.clearAll() &&
            fileStorage.clearAll()
    }

    /********************************************
     * Private helper methods
     ********************************************/
    private suspend fun initializeStores() = withContext(ioCoroutineContext) {
        // fileStorage.initializeAll runs here, called only from init under the mutex.
        fileStorage.initializeAll()
    }

    private suspend fun getStorageInformation(key: String): DataStorageType? = withContext(ioCoroutineContext) {
        // A null result means the key has never been stored, or its entry was removed.
        directorySharedPreferences.getFromDirectory(key)
    }

    private suspend fun <T : Any> putInFile(
        key: String,
        data: T
    ): Boolean = withContext(ioCoroutineContext) {
        // A failed remove is tolerated when the key was absent, for example on a first write. It
        // aborts the put only if the old value is still reported present.
        if (!remove(key) && contains(key)) {
            return@withContext false
        }

        // If the file write fails, nothing is written to the directory; the old value was already
        // removed.
        if (!fileStorage.put(key, data)) {
            return@withContext false
        }

        // The directory is written last, so a key becomes visible to readers only after its data
        // exists.
        return@withContext storeInDirectory(key, DataStorageType.FILE)
    }

    private suspend fun <T : Any> putInSharedPreferencesStorage(
        key: String,
        value: T
    ): Boolean = withContext(ioCoroutineContext) {
        // The result of remove is ignored here, unlike putInFile, so a failed cleanup does not
        // block the write. Without this call, a value moving from a file to SharedPreferences
        // would leave the old file in place.
        remove(key)

        if (!sharedPreferencesStorage.put(key, value)) {
            return@withContext false
        }

        return@withContext storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
    }

    private suspend fun <T : Any> putSetInSharedPreferencesStorage(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>
    ): Boolean = withContext(ioCoroutineContext) {
        // Same cleanup as putInSharedPreferencesStorage, so a set can replace a value of any type
        // held in either store.
        remove(key)

        if (!sharedPreferencesStorage.putSet(key, value, elementClass)) {
            return@withContext false
        }

        return@withContext storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
    }

    private suspend fun <T : Any> getFromSharedPreferencesStorage(
        key: String,
        valueType: KClass<T>
    ): T? = withContext(ioCoroutineContext) {
        // The unchecked cast relies on the requested type matching what was stored under the key.
        @Suppress("UNCHECKED_CAST") (sharedPreferencesStorage.get(key, valueType) as T?)
    }

    private suspend fun <T : Any> getSetFromSharedPreferencesStorage(
        key: String,
        elementClass: KClass<T>
    ): Set<T>? = withContext(ioCoroutineContext) {
        @Suppress("UNCHECKED_CAST") (sharedPreferencesStorage.getSet(key, elementClass) as Set<T>?)
    }

    private suspend fun storeInDirectory(
        key: String,
        dataStorageType: DataStorageType
    ): Boolean = withContext(ioCoroutineContext) {
        // When the directory write fails, the value just stored is removed so it is not left
        // behind with no directory entry, and the put fails.
        if (directorySharedPreferences.storeInDirectory(key, dataStorageType)) {
            // The put succeeds only when both the data and its directory entry were written.
            true
        } else {
            // This calls the two-argument remove, which deletes the data directly because there is
            // no directory entry to check.
            remove(key, dataStorageType)
            false
        }
    }

    private suspend fun remove(
        key: String,
        storage: DataStorageType
    ): Boolean = withContext(ioCoroutineContext) {
        // This removes data from one store only and leaves the directory unchanged; callers handle
        // the directory themselves.
        when (storage) {
            DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key)
            DataStorageType.FILE -> fileStorage.remove(key)
        }
    }

    private fun <T> dataIsLarge(data: T): Boolean {
        // Any other type counts as size 1, so it is never treated as large.
        val size: Int = when (data) {
            is JSONObject -> data.toString().toByteArray().size
            is ByteArray -> data.size
            is InputStream -> data.use { it.readBytes().size }
            else -> 1
        }

        // Integer division sets the threshold at 2 MiB: 2,097,151 bytes gives 1 and is not large,
        // while 2,097,152 bytes gives 2 and is large.
        return size / BytesInMb > 1
    }

    companion object {
        /**
         * 1,048,576 bytes, used as the divisor in dataIsLarge.
         */
        private const val BytesInMb = 1024 * 1024
    }
}
