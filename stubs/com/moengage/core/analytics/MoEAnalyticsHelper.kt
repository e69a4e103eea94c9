// Stand-in for the host SDK's event tracking: it hands the tracked event to the instance's action
// observers as Action.EVENT_TRACKED, with the keys the host uses.
package com.moengage.core.analytics

import android.content.Context
import com.moengage.core.Properties
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.action.Action
import com.moengage.core.internal.notifier.action.ActionData
import com.moengage.core.internal.utils.currentMillis
import org.json.JSONObject

object MoEAnalyticsHelper {

    fun trackEvent(context: Context, eventName: String, properties: Properties, appId: String) {
        val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        val datapoint = JSONObject()
            .put("e", eventName)
            .put("a", properties.attributes)
            .put("N", !properties.isInteractive)
            .put("t", currentMillis())
        val data = JSONObject()
            .put("eventName", eventName)
            .put("eventAttributeTransformed", properties.attributes)
            .put("datapoint", datapoint)
        Notifier.notifyAction(sdkInstance, ActionData(Action.EVENT_TRACKED, Data(data), true))
    }
}
