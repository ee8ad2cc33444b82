/*
 * Holds a parsed payload whose nested "data" object is kept as raw JSON text, along with optional
 * partner metadata and task id.
 */
package com.welsavel.ignite.cl.aidl.internal.models

import common.optStringOrNull

import org.json.JSONException
import org.json.JSONObject

internal data class Data(
    val jsonData: String,
    val partnerMetadata: String? = null,
    val taskId : String? =null,
    val attributionDataStorageSuccess: Boolean? = null,
    val errorMessage: String? = null
) {


    companion object {

        @Throws(JSONException::class)
        fun fromJson(json: String): Data {
            val jsonObject = JSONObject(json)
            // Only jsonData, partnerMetadata and taskId are filled here, so
            // attributionDataStorageSuccess and errorMessage stay null, and a missing "data"
            // object makes getJSONObject throw JSONException.
            return Data(
                jsonData = jsonObject.getJSONObject("data").toString(),
                partnerMetadata = jsonObject.optStringOrNull("partnerMetadata"),
                taskId =jsonObject.optStringOrNull("taskId"),
            )
        }
    }
}
