// Stand-in for the host SDK's conversion of org.json objects to kotlinx.serialization ones.
package com.moengage.core.internal.serializers

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

fun JSONObject.toJsonObject(): JsonObject = Json.parseToJsonElement(toString()).jsonObject
