/*
 * Converts, column by column, between TriggerCampaign objects and the ContentValues or cursor rows
 * of the campaigns table. JSON fields are written as text, and reading parses them back, turns a
 * stored 1 into true, and sets the row id after the campaign is built.
 */
package com.moengage.rtt.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.core.internal.model.SdkInstance
import com.moengage.rtt.internal.ATTRIBUTE_CONDITION
import com.moengage.rtt.internal.model.CampaignState
import com.moengage.rtt.internal.model.DeliveryControls
import com.moengage.rtt.internal.model.TriggerCampaign
import com.moengage.rtt.internal.model.TriggerCondition
import org.json.JSONObject

/**
 * Turns campaigns into DEVICE_TRIGGERS rows and back.
 */
internal class MarshallingHelper(private val context: Context, private val sdkInstance: SdkInstance) {

    fun getContentValues(campaign: TriggerCampaign): ContentValues {
        return ContentValues().apply {
            // An id of -1 marks a campaign not yet stored; leaving _id out then lets the database
            // assign one, while any other id is written as is.
            if (campaign.id != -1L) put("_id", campaign.id)
            put("campaign_id", campaign.campaignId)
            put("event_name", campaign.triggerCondition.eventName)
            put("campaign_payload", campaign.campaignPayload.toString())
            put("campaign_type", campaign.campaignType)
            // Conditions and payloads are stored as JSON text and parsed again by
            // campaignFromCursor.
            put(ATTRIBUTE_CONDITION, campaign.triggerCondition.condition.toString())
            put("max_count", campaign.deliveryControls.maxShowCount)
            put("show_delay", campaign.deliveryControls.showDelay)
            put("minimum_delay", campaign.deliveryControls.minimumDelay)
            // On read this column is compared with 1, so a stored true comes back as true and any
            // other value as false.
            put("should_show_offline", campaign.deliveryControls.shouldShowOffline)
            put("max_sync_delay", campaign.deliveryControls.maxSyncDelay)
            put("priority", campaign.deliveryControls.priority)
            put("should_ignore_dnd", campaign.deliveryControls.shouldIgnoreDnd)
            put("last_updated_time", campaign.lastUpdatedTime)
            put("last_show_time", campaign.state.lastShowTime)
            put("show_count", campaign.state.showCount)
            put("expiry_time", campaign.expiry)
            put("status", campaign.status)
            // A null notification payload is written as null and read back as null.
            put("notification_payload", campaign.notificationPayload?.toString())
        }
    }

    /**
     * Every row of the cursor, from the first.
     */
    fun campaignsFromCursor(cursor: Cursor): List<TriggerCampaign> {
        val campaigns = mutableListOf<TriggerCampaign>()
        // An empty cursor gives an empty list; otherwise reading starts at the first row whatever
        // the cursor's position was.
        if (!cursor.moveToFirst()) return campaigns
        do {
            campaigns.add(campaignFromCursor(cursor))
        } while (cursor.moveToNext())
        return campaigns
    }

    /**
     * The campaign of the cursor's current row.
     */
    fun campaignFromCursor(cursor: Cursor): TriggerCampaign {
        // A missing column throws from getColumnIndexOrThrow instead of giving a default.
        fun string(column: String): String? = cursor.getString(cursor.getColumnIndexOrThrow(column))
        fun long(column: String): Long = cursor.getLong(cursor.getColumnIndexOrThrow(column))

        // Null text columns become an empty string, or "{}" for the payload and condition, so the
        // JSONObject constructors always get a valid object.
        return TriggerCampaign(
            string("campaign_id") ?: "",
            string("status") ?: "",
            JSONObject(string("campaign_payload") ?: "{}"),
            string("campaign_type") ?: "",
            TriggerCondition(string("event_name") ?: "", JSONObject(string(ATTRIBUTE_CONDITION) ?: "{}")),
            DeliveryControls(
                maxShowCount = long("max_count"),
                showDelay = long("show_delay"),
                minimumDelay = long("minimum_delay"),
                shouldShowOffline = long("should_show_offline") == 1L,
                maxSyncDelay = long("max_sync_delay"),
                priority = long("priority"),
                shouldIgnoreDnd = long("should_ignore_dnd") == 1L
            ),
            long("last_updated_time"),
            CampaignState(long("last_show_time"), long("show_count")),
            long("expiry_time"),
            string("notification_payload")?.let { JSONObject(it) }
        ).apply { id = long("_id") }
    }
}
