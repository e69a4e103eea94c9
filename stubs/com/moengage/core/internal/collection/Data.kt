// Stand-in for the host SDK's key-value bag that comes with a notice.
package com.moengage.core.internal.collection

import org.json.JSONObject

class Data(private val json: JSONObject) {
    fun getString(key: String): String? = if (json.has(key)) json.optString(key) else null

    fun getJSONObject(key: String): JSONObject? = json.optJSONObject(key)

    fun getJSONObject(key: String, defaultValue: JSONObject): JSONObject = json.optJSONObject(key) ?: defaultValue

    fun getBoolean(key: String): Boolean? = if (json.has(key)) json.optBoolean(key) else null

    override fun toString() = json.toString()
}
