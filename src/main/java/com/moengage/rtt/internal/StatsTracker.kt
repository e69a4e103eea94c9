/*
 * Tracks two non-interactive analytics events for the given SDK instance id. One records that a
 * trigger campaign was scheduled offline, and the other that a notification was shown offline;
 * each carries the campaign id.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.rtt.internal.model.TriggerCampaign

internal fun logOfflineScheduledEvent(context: Context, sdkInstance: SdkInstance, campaign: TriggerCampaign) {
    val builder = Properties()
    builder.addAttribute("campaign_id", campaign.campaignId)
    builder.setNonInteractive()
    MoEAnalyticsHelper.trackEvent(context, "DT_CAMPAIGN_SCHEDULED", builder, sdkInstance.instanceMeta.instanceId)
}


internal fun logNotificationShownOffline(context: Context, sdkInstance:SdkInstance, campaignId:String){
    val properties = Properties()
    // Here the id is stored under gcm_campaign_id, not the campaign_id key used for the scheduled
    // event.
    properties.addAttribute("gcm_campaign_id", campaignId).setNonInteractive()
    MoEAnalyticsHelper.trackEvent(context, "NOTIFICATION_OFFLINE_MOE", properties, sdkInstance.instanceMeta.instanceId)
}
