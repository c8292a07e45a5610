/*
 * Keeps one module's key-value data in a private Android SharedPreferences file and runs every
 * public read and write inside withContext on the injected IO coroutine context. Writers turn each
 * supported value into a string: numbers and booleans via toString, byte arrays as Base64, and
 * data models and collections as Gson JSON. Readers parse that string back according to the
 * requested KClass, so a value must be read with the type it was written as. String sets are the
 * exception and go through the native string-set API. Unsupported types are logged and yield null
 * or false.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Writes use the blocking commit, which that lint check flags. Every call here runs inside
 * withContext on the IO context, not on the caller's thread.
 */
@SuppressLint("ApplySharedPref")
internal class SharedPreferencesStorage(
    private val appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val gson: Gson,
) {
    /**
     * The file name includes moduleName, so each module gets its own file. Two instances built
     * with the same moduleName share keys, and clearAll on one clears both.
     */
    private val linkedinAudienceNetworkKeyValueStoreSharedPreferences =
        "linkedinAudienceNetworkKeyValueStoreSharedPreferencesFor$moduleName"

    /**
     * Opened on first access, which always happens inside withContext, so loading the file runs on
     * the IO context.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        getMySharedPreferences()
    }

    /**
     * Returns null when the key is missing or the stored string does not parse as the requested
     * type. For example, after put(key, 42), reading with Int::class gives 42, String::class gives
     * "42", and Boolean::class gives null.
     */
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): Any? = withContext(ioCoroutineContext) {
        return@withContext when (valueType) {
            String::class -> {
                sharedPreferences.getString(key, null)
            }
            Boolean::class -> {
                // lowercase lets "TRUE" or "True" parse, while the strict parser accepts only
                // "true" or "false", so "1" or "yes" give null.
                sharedPreferences.getString(key, null)?.lowercase()?.toBooleanStrictOrNull()
            }
            Int::class -> {
                sharedPreferences.getString(key, null)?.toIntOrNull()
            }
            Long::class -> {
                sharedPreferences.getString(key, null)?.toLongOrNull()
            }
            Float::class -> {
                sharedPreferences.getString(key, null)?.toFloatOrNull()
            }
            JSONObject::class -> {
                var retValue: JSONObject? = null
                try {
                    val storedValue = sharedPreferences.getString(key, null)
                    // A parse failure is caught and logged and yields null, the same as a missing
                    // key.
                    retValue = storedValue?.let { JSONObject(it) }
                } catch (e: JSONException) {
                    logger.warn(TAG, { "Invalid JSON data in SharedPreferencesStorage for key $key." }, e)
                }
                retValue
            }
            ByteArray::class -> {
                // Reverses the Base64 encoding that put applies to byte arrays.
                sharedPreferences.getString(key, null)?.let { Base64.decode(it, Base64.DEFAULT) }
            }

            InputStream::class -> {
                // The stream holds the text that put's InputStream branch stored, re-encoded as
                // UTF-8 bytes.
                sharedPreferences.getString(key, null)?.byteInputStream()
            }
            else -> {
                logger.warn(TAG, { "SharedPreferencesStorage get is not supported for type $valueType and key $key." })
                null
            }
        }
    }

    suspend fun <T : DataModel> getDataModel(key: String, valueType: KClass<T>): T? =
        withContext(ioCoroutineContext) {
            val storedValue: String = sharedPreferences.getString(key, null) ?: return@withContext null
            // Gson builds the object from the JSON written by put's DataModel branch. A Gson parse
            // exception is not caught here and reaches the caller.
            return@withContext gson.fromJson<T>(storedValue, valueType.java)
        }

    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<String>? =
        withContext(ioCoroutineContext) {
            // Only String elements are supported, matching putSet. Any other elementClass logs a
            // warning and returns null even when the key exists.
            return@withContext when (elementClass) {
                String::class -> {
                    sharedPreferences.getStringSet(key, null)
                }
                else -> {
                    logger.warn(TAG, {
                        "SharedPreferencesStorage getSet is only supported for String at this time. Key: $key."
                    })
                    null
                }
            }
        }

    // Every supported value is stored as a string; the result of commit() is not reported.
    suspend fun <T> put(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        // Branch order matters: a value that is both a DataModel and a Collection takes the
        // DataModel branch. A Set passed here is stored as a JSON string, not as a string set, so
        // only values written by putSet are visible to getSet.
        when (value) {
            is String -> {
                sharedPreferences.edit().putString(key, value).commit()
            }
            is Boolean -> {
                sharedPreferences.edit().putString(key, value.toString()).commit()
            }
            is Int -> {
                sharedPreferences.edit().putString(key, value.toString()).commit()
            }
            is Long -> {
                sharedPreferences.edit().putString(key, value.toString()).commit()
            }
            is Float -> {
                sharedPreferences.edit().putString(key, value.toString()).commit()
            }
            is JSONObject -> {
                sharedPreferences.edit().putString(key, value.toString()).commit()
            }
            is ByteArray -> {
                // Base64.DEFAULT wraps long output with line breaks, and decoding with DEFAULT in
                // get accepts them, so the round trip matches.
                sharedPreferences.edit().putString(key, Base64.encodeToString(value, Base64.DEFAULT)).commit()
            }
            is InputStream -> {
                // Rewind the stream before reading it completely. A stream with no mark to go back
                // to is read from where it stands.
                withContext(ioCoroutineContext) {
                    runCatching { value.reset() }
                }
                // use closes the stream after reading, so the caller cannot read it again. The
                // text is decoded as UTF-8.
                val inputStreamAsString = value.bufferedReader().use { it.readText() }
                sharedPreferences.edit().putString(key, inputStreamAsString).commit()
            }
            is DataModel -> {
                sharedPreferences.edit().putString(key, gson.toJson(value)).commit()
            }
            is Collection<*> -> {
                // A collection becomes a JSON array string. get has no Collection branch, so it
                // reads back only through String::class followed by JSON parsing.
                sharedPreferences.edit().putString(key, gson.toJson(value)).commit()
            }
            else -> {
                // A null value also lands here, because no is-check matches null. So put(key,
                // null) returns false and leaves any existing entry untouched.
                logger.debug(TAG, { "SharedPreferences does not support $value to be put." })
                return@withContext false
            }
        }
        true
    }

    suspend fun <T : Any> putSet(key: String, value: Set<T>, elementClass: KClass<T>): Boolean =
        withContext(ioCoroutineContext) {
            when (elementClass) {
                String::class -> {
                    // Elements pass through toString and toSet, so with String elements the set is
                    // stored as given.
                    sharedPreferences.edit().putStringSet(key, value.map { it.toString() }.toSet()).commit()
                    true
                }
                else -> {
                    logger.debug(TAG, {
                        "SharedPreferencesStorage putSet is only supported for String at this time."
                    })
                    false
                }
            }
        }

    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        return@withContext sharedPreferences.contains(key)
    }

    suspend fun remove(key: String): Boolean = withContext(ioCoroutineContext) {
        // Removing a missing key counts as success and returns true without opening an editor.
        // Otherwise the result is commit's.
        return@withContext if (sharedPreferences.contains(key)) {
            sharedPreferences.edit().remove(key).commit()
        } else {
            true
        }
    }

    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        // Clears only this module's file, since the preferences name is built per module.
        return@withContext sharedPreferences.edit().clear().commit()
    }

    private fun getMySharedPreferences(): SharedPreferences {
        return appContext.getSharedPreferences(
            linkedinAudienceNetworkKeyValueStoreSharedPreferences,
            Context.MODE_PRIVATE
        )
    }

    companion object {
        private const val TAG = "SharedPreferencesStorage"
    }
}
