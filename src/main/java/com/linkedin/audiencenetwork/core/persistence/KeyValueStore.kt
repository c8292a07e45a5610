/*
 * Declares suspend accessors, so every call must come from a coroutine. put is overloaded by value
 * type, while reads need a separately named getter for each type, since Kotlin cannot overload on
 * return type alone.
 */
package com.linkedin.audiencenetwork.core.persistence

import com.linkedin.audiencenetwork.core.data.DataModel
import java.io.InputStream
import kotlin.reflect.KClass
import org.json.JSONObject

/**
 * Keeps values by key; each put and remove answers whether it succeeded, each get null when the
 * key holds no value of that kind.
 */
interface KeyValueStore {
    /**
     * The overload is chosen by the argument's static type: put(key, 1) stores an Int and put(key,
     * 1L) a Long, and reading one back with the other getter yields null.
     */
    suspend fun put(key: String, value: String): Boolean
    suspend fun put(key: String, value: Boolean): Boolean
    suspend fun put(key: String, value: Int): Boolean
    suspend fun put(key: String, value: Long): Boolean
    suspend fun put(key: String, value: Float): Boolean
    /**
     * The element class is passed explicitly because the element type of a Set is erased at run
     * time.
     */
    suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>): Boolean
    suspend fun put(key: String, data: JSONObject): Boolean
    suspend fun put(key: String, data: ByteArray): Boolean
    /**
     * The stream overload reads from the given InputStream; whether it closes it is left to the
     * implementation.
     */
    suspend fun put(key: String, stream: InputStream): Boolean
    suspend fun put(key: String, model: DataModel): Boolean

    suspend fun getString(key: String): String?
    suspend fun getBoolean(key: String): Boolean?
    suspend fun getInt(key: String): Int?
    suspend fun getLong(key: String): Long?
    suspend fun getFloat(key: String): Float?
    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>?
    suspend fun getJSONObject(key: String): JSONObject?
    suspend fun getByteArray(key: String): ByteArray?
    suspend fun getInputStream(key: String): InputStream?
    suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): DataModel?

    suspend fun contains(key: String): Boolean
    suspend fun remove(key: String): Boolean
    /**
     * Like put and remove, answers whether the operation succeeded rather than throwing.
     */
    suspend fun clear(): Boolean
}
