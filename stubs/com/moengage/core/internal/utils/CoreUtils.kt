// Stand-in for the host SDK's utilities: only the members this module calls.
package com.moengage.core.internal.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import org.json.JSONObject

object CoreUtils {
    fun isAnyInstanceEnabled(context: Context, sdkInstances: Map<String, SdkInstance>): Boolean =
        sdkInstances.values.any { CoreInternalHelper.isStorageAndAPICallEnabled(context, it) }
}

class CoreUtility {
    fun verifyClassOnPath(classNames: Array<String>): Boolean = classNames.all {
        try {
            Class.forName(it)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}

fun currentMillis(): Long = System.currentTimeMillis()

fun getBaseRequest(context: Context, sdkInstance: SdkInstance): BaseRequest {
    val appId = sdkInstance.instanceMeta.instanceId
    val defaultParams = JSONObject()
        .put("app_id", appId)
        .put("os", "ANDROID")
        .put("device_ts", currentMillis())
    return BaseRequest(appId, defaultParams)
}

fun getPendingIntentBroadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent =
    PendingIntent.getBroadcast(
        context,
        requestCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

/**
 * Every value goes into the bundle as a string.
 */
fun jsonToBundle(json: JSONObject): Bundle {
    val bundle = Bundle()
    json.keys().forEach { bundle.putString(it, json.get(it).toString()) }
    return bundle
}
