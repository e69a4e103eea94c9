/*
 * Turns the raw network responses of the trigger sync and user-in-segment calls into model objects
 * wrapped in a NetworkResult. parseSyncResponse reads the top-level delay and DND window, then
 * passes the campaign array to jsonToTriggerMessages, which calls jsonToTriggerMessage on each
 * element and drops any that fail to parse. parseUisResponse reads segment membership, a show flag
 * and a payload, using defaults when keys are absent. Both entry points turn a ResponseFailure or
 * any caught exception into ResultFailure and log the exception through the sdkInstance logger.
 * The private constants at the end name the JSON keys that the sync parsing reads.
 */
package com.moengage.rtt.internal.repository.remote

import androidx.annotation.VisibleForTesting
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.rtt.internal.CAMPAIGN_STATUS_ACTIVE
import com.moengage.rtt.internal.MODULE_TAG
import com.moengage.rtt.internal.model.DeliveryControls
import com.moengage.rtt.internal.model.DndTime
import com.moengage.rtt.internal.model.SyncData
import com.moengage.rtt.internal.model.TriggerCampaign
import com.moengage.rtt.internal.model.TriggerCondition
import com.moengage.rtt.internal.model.network.RESPONSE_ATTR_PAYLOAD
import com.moengage.rtt.internal.model.network.RESPONSE_ATTR_SHOW_NOTIFICATION
import com.moengage.rtt.internal.model.network.RESPONSE_ATTR_USER_IN_SEGMENT
import com.moengage.rtt.internal.model.network.UisData
import org.json.JSONArray
import org.json.JSONObject

internal class ResponseParser(private val sdkInstance: SdkInstance) {

    private val tag = "${MODULE_TAG}ResponseParser"

    /**
     * Gives ResultSuccess only when the body is valid JSON containing both
     * min_delay_across_campaigns and campaigns. A malformed body, or a missing or mistyped
     * required key, makes the JSONObject constructor, getLong or getJSONArray throw, and the catch
     * below turns that into ResultFailure.
     */
    internal fun parseSyncResponse(response: NetworkResponse): NetworkResult {
        return try {
            when (response) {
                is ResponseSuccess -> {
                    val responseBody = response.data
                    sdkInstance.logger.log { "$tag parseSyncResponse() : Parsing response" }
                    val responseJson = JSONObject(responseBody)
                    val minimumDelayAcrossCampaigns = responseJson.getLong(
                        RESPONSE_ATTR_MINIMUM_DELAY_ACROSS_CAMPAIGNS
                    )
                    val dndTime = dndFromJson(responseJson)
                    val campaignsArray = responseJson.getJSONArray(
                        RESPONSE_ATTR_CAMPAIGN_LIST
                    )
                    val syncData = SyncData(
                        minimumDelayAcrossCampaigns, dndTime, jsonToTriggerMessages(campaignsArray)
                    )
                    // This return leaves the function directly instead of becoming the value of
                    // the try expression, but the caller receives the same result either way.
                    return ResultSuccess(syncData)
                }
                is ResponseFailure -> ResultFailure()
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag parseSyncResponse() : " }
            ResultFailure()
        }
    }

    @VisibleForTesting
    fun jsonToTriggerMessages(
        campaignsArray: JSONArray
    ): List<TriggerCampaign> {
        // The capacity matches the array length, but the list can end up shorter because campaigns
        // that fail to parse are skipped. getJSONObject throws when an element is not an object,
        // and nothing here catches that, so one such element fails the whole sync in
        // parseSyncResponse.
        val campaignList = ArrayList<TriggerCampaign>(campaignsArray.length())
        for (index in 0 until campaignsArray.length()) {
            val campaignJson = campaignsArray.getJSONObject(index)
            val campaign = jsonToTriggerMessage(campaignJson)
            if (campaign != null) {
                campaignList.add(campaign)
            }
        }
        return campaignList
    }

    /**
     * A campaign whose status differs from CAMPAIGN_STATUS_ACTIVE needs only campaign_id and
     * status, and it is returned with its raw JSON kept. For an active campaign, every key read
     * with get* is required. For example, an active campaign with no "condition" key throws inside
     * the try and yields null, while an inactive campaign with the same gap parses.
     */
    @VisibleForTesting
    fun jsonToTriggerMessage(triggerJson: JSONObject): TriggerCampaign? {
        try {
            val campaignId = triggerJson.getString(RESPONSE_ATTR_CAMPAIGN_ID)
            val status = triggerJson.getString(RESPONSE_ATTR_STATUS)
            // Short circuit if the campaign is not active, we don't require rest of the attribute
            // sent in sync response.
            val triggerCampaign = TriggerCampaign(campaignId, status, triggerJson)
            if (triggerCampaign.status != CAMPAIGN_STATUS_ACTIVE) {
                return triggerCampaign
            }

            triggerCampaign.campaignType = triggerJson.getString(RESPONSE_ATTR_CAMPAIGN_TYPE)
            val eventName = triggerJson.getString(RESPONSE_ATTR_EVENT_NAME)
            val conditionJson = triggerJson.getJSONObject(RESPONSE_ATTR_CONDITION)
            triggerCampaign.triggerCondition = TriggerCondition(eventName, conditionJson)
            // priority is the only optional delivery control and falls back to 3 when absent.
            // Every other control throws if it is missing or has the wrong type.
            val deliveryControls = DeliveryControls(
                maxShowCount = triggerJson.getLong(RESPONSE_ATTR_MAX_TIMES),
                showDelay = triggerJson.getLong(RESPONSE_ATTR_SHOW_DELAY),
                minimumDelay = triggerJson.getLong(RESPONSE_ATTR_MINIMUM_DELAY_BETWEEN),
                shouldShowOffline = triggerJson.getBoolean(RESPONSE_ATTR_SHOULD_SUPPORT_OFFLINE),
                maxSyncDelay = triggerJson.getLong(RESPONSE_ATTR_MAXIMUM_SYNC_DELAY),
                priority = triggerJson.optLong(RESPONSE_ATTR_PRIORITY, 3L),
                shouldIgnoreDnd = triggerJson.getBoolean(RESPONSE_ATTR_SHOULD_IGNORE_DND)
            )
            triggerCampaign.deliveryControls = deliveryControls
            triggerCampaign.lastUpdatedTime = triggerJson.getLong(RESPONSE_ATTR_LAST_UPDATED_TIME)
            triggerCampaign.expiry = triggerJson.getLong(RESPONSE_ATTR_EXPIRY)
            // optJSONObject returns null when the payload is absent or is not an object, so
            // notificationPayload may be null for an active campaign.
            triggerCampaign.notificationPayload = triggerJson.optJSONObject(RESPONSE_ATTR_PAYLOAD)
            return triggerCampaign
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag jsonToTriggerMessage() : " }
            return null
        }
    }

    /**
     * Each missing DND bound becomes -1 on its own. For example, a response containing only
     * dnd_start_time 600 gives DndTime(600, -1). This method never throws for absent keys.
     */
    @VisibleForTesting
    fun dndFromJson(responseJson: JSONObject): DndTime {
        val startTime = responseJson.optLong(RESPONSE_ATTR_DND_START_TIME, -1L)
        val endTime = responseJson.optLong(RESPONSE_ATTR_DND_END_TIME, -1L)
        return DndTime(startTime, endTime)
    }

    /**
     * Unlike sync parsing, every field here is optional. Missing booleans read as false and a
     * missing payload becomes an empty JSONObject, so only a malformed body or a ResponseFailure
     * produces ResultFailure.
     */
    internal fun parseUisResponse(response: NetworkResponse): NetworkResult {
        return try {
            when (response) {
                is ResponseSuccess -> {
                    val responseBody = JSONObject(response.data)
                    val userInSegment =
                        responseBody.optBoolean(RESPONSE_ATTR_USER_IN_SEGMENT, false)
                    val showNotification =
                        responseBody.optBoolean(RESPONSE_ATTR_SHOW_NOTIFICATION, false)
                    val payload =
                        responseBody.optJSONObject(RESPONSE_ATTR_PAYLOAD) ?: JSONObject()
                    ResultSuccess(
                        data = UisData(
                            userInSegment,
                            showNotification,
                            payload
                        )
                    )
                }
                is ResponseFailure -> ResultFailure()
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag parseUisResponse() : " }
            ResultFailure()
        }
    }
}

/**
 * These key names cover only the sync response fields. The payload, user-in-segment and
 * show-notification keys are imported from the network model package and are shared with UIS
 * parsing.
 */
private const val RESPONSE_ATTR_MINIMUM_DELAY_ACROSS_CAMPAIGNS: String =
    "min_delay_across_campaigns"

private const val RESPONSE_ATTR_DND_START_TIME: String = "dnd_start_time"

private const val RESPONSE_ATTR_DND_END_TIME: String = "dnd_end_time"

private const val RESPONSE_ATTR_CAMPAIGN_LIST: String = "campaigns"

private const val RESPONSE_ATTR_CAMPAIGN_ID: String = "campaign_id"

private const val RESPONSE_ATTR_CAMPAIGN_TYPE: String = "type"

private const val RESPONSE_ATTR_PRIORITY: String = "priority"

private const val RESPONSE_ATTR_STATUS: String = "status"

private const val RESPONSE_ATTR_EVENT_NAME: String = "trigger_event_name"

private const val RESPONSE_ATTR_CONDITION: String = "condition"

private const val RESPONSE_ATTR_MAX_TIMES: String = "max_times"

private const val RESPONSE_ATTR_SHOW_DELAY: String = "show_delay"

private const val RESPONSE_ATTR_MINIMUM_DELAY_BETWEEN: String =
    "min_delay_between_notifications"

private const val RESPONSE_ATTR_MAXIMUM_SYNC_DELAY: String = "max_sync_delay"

private const val RESPONSE_ATTR_SHOULD_SUPPORT_OFFLINE: String = "should_support_offline"

private const val RESPONSE_ATTR_SHOULD_IGNORE_DND: String = "should_ignore_dnd"

private const val RESPONSE_ATTR_LAST_UPDATED_TIME: String = "last_updated"

private const val RESPONSE_ATTR_EXPIRY: String = "expiry"
