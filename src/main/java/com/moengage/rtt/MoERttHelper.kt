/*
 * Public entry point that finds an SDK instance, either the default one or the one registered for
 * the given app id, and asks that instance's RTT controller to sync trigger campaigns if a sync is
 * due. If no instance is found, the call does nothing.
 */
package com.moengage.rtt

import android.content.Context
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.rtt.internal.RttInstanceProvider

/**
 * Manages moengage the Real time Trigger(RTT) feature.
 */
object MoERttHelper {

    /**
     * Fetch trigger campaigns
     */
    fun syncTriggers(context: Context) {
        val sdkInstance = SdkInstanceManager.getDefaultInstance() ?: return
        syncTriggers(context, sdkInstance)
    }

    /**
     * Fetch trigger campaigns
     */
    fun syncTriggers(context: Context, appId: String) {
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        syncTriggers(context, instance)
    }

    private fun syncTriggers(context: Context, sdkInstance: SdkInstance) {
        RttInstanceProvider.getControllerForInstance(sdkInstance).syncTriggerIfRequired(context)
    }
}
