/*
 * Handles show-notification intents. It finds the SDK instance for the intent's app id and passes
 * the campaign id, payload and offline flag to a PushProcessor.
 */
package com.moengage.rtt.internal

import android.app.IntentService
import android.content.Intent
import com.moengage.core.LogLevel
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.logger.Logger

/**
 * Shows a notification whose alarm has fired.
 */
@Suppress("DEPRECATION")
class RttIntentService : IntentService("RttIntentService") {

    private val tag = "${MODULE_TAG}RttIntentService"

    override fun onHandleIntent(intent: Intent?) {
        try {
            // Any other action, a missing app id, or an app id with no registered instance ends
            // the call without showing anything.
            if (intent?.action != ACTION_SHOW_NOTIFICATION) return
            val appId = intent.getStringExtra("moe_app_id") ?: return
            val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
            // Missing campaign id or payload extras become empty strings, and a missing offline
            // flag counts as false.
            PushProcessor(sdkInstance).showScheduledNotification(
                applicationContext,
                intent.getStringExtra(EXTRA_CAMPAIGN_ID) ?: "",
                intent.getStringExtra(EXTRA_NOTIFICATION_PAYLOAD) ?: "",
                intent.getBooleanExtra(EXTRA_ATTR_OFFLINE, false)
            )
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$tag onHandleIntent() : " }
        }
    }
}
