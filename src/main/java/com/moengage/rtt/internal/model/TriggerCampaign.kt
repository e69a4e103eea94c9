/*
 * Mutable campaign record whose primary constructor takes only the id, status and raw JSON
 * payload; every other property starts at a placeholder default and is assigned afterwards. The
 * secondary constructor, marked for tests, delegates to the primary one and then overwrites each
 * of those defaults in a single call. toString prints every property, nested objects included.
 */
package com.moengage.rtt.internal.model

import androidx.annotation.VisibleForTesting
import org.json.JSONObject

/**
 * Entity to store campaign data
 */
internal class TriggerCampaign(
    val campaignId: String,
    val status: String,
    val campaignPayload: JSONObject
) {
    /**
     * Starts at -1 and neither constructor sets it, so it stays -1 until assigned directly.
     */
    var id: Long = -1
    var campaignType: String = ""
    var triggerCondition: TriggerCondition = TriggerCondition("", JSONObject())
    var deliveryControls: DeliveryControls = DeliveryControls(0, 0, 0, false, 0, 0, false)
    var lastUpdatedTime: Long = 0
    var state: CampaignState = CampaignState(0, 0)
    var expiry: Long = -1
    var notificationPayload: JSONObject? = null

    @VisibleForTesting
    constructor(
        campaignId: String,
        status: String,
        campaignPayload: JSONObject,
        campaignType: String,
        triggerCondition: TriggerCondition,
        deliveryControls: DeliveryControls,
        lastUpdatedTime: Long,
        state: CampaignState,
        expiry: Long,
        notificationPayload: JSONObject?
    ) : this(campaignId, status, campaignPayload) {
        this.campaignType = campaignType
        this.triggerCondition = triggerCondition
        this.deliveryControls = deliveryControls
        this.lastUpdatedTime = lastUpdatedTime
        this.state = state
        this.expiry = expiry
        this.notificationPayload = notificationPayload
    }

    /**
     * Embeds the full campaign and notification JSON, so the output grows with payload size.
     */
    override fun toString(): String {
        return "TriggerCampaign(campaignId='$campaignId', status='$status', campaignPayload=$campaignPayload, " +
            "id=$id, campaignType='$campaignType', triggerCondition=$triggerCondition, " +
            "deliveryControls=$deliveryControls, lastUpdatedTime=$lastUpdatedTime, campaignState=$state, " +
            "expiry=$expiry, notificationPayload=$notificationPayload)"
    }
}
