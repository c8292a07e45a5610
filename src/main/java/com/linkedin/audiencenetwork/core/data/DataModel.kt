/*
 * DataModel is a marker with no members. A builder turns an org.json object or array into one, or
 * builds one from no input by suspending, and any result may be null.
 */
package com.linkedin.audiencenetwork.core.data

import org.json.JSONArray
import org.json.JSONObject

/** A model the SDK stores or sends. */
interface DataModel

/** Builds a [DataModel] from a server response or from what the device knows. */
interface DataModelBuilder {
    fun build(response: JSONObject): DataModel?

    fun build(response: JSONArray): DataModel?

    suspend fun build(): DataModel?

    suspend fun buildWithRestLiEncoding(): DataModel?
}
