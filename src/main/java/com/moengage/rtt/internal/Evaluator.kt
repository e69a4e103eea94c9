/*
 * Decides when trigger campaigns should be synced and whether a campaign may be shown. It works
 * from sync and show timestamps, delivery controls, campaign status and a do-not-disturb window.
 * Callers pass in the current time, hour and minute, and only isSyncRequired reads
 * SdkInstanceManager state, to get its background interval.
 */
package com.moengage.rtt.internal

import androidx.annotation.VisibleForTesting
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreEvaluator
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.logger.Logger
import com.moengage.rtt.internal.model.DndTime
import com.moengage.rtt.internal.model.TriggerCampaign

internal class Evaluator(private val logger: Logger) {
    private val tag = "${MODULE_TAG}Evaluator"

    internal fun isSyncRequired(hasSynced: Boolean, lastSyncTime: Long, currentTime: Long, fromAppOpen: Boolean): Boolean {
        // App-open syncs use the fixed 15-minute gap. Example: with lastSyncTime 1,000,000 and
        // currentTime 1,900,001, 1,900,000 < 1,900,001, so a sync is due. A first sync is always
        // due.
        val minimumSyncDelay = if (fromAppOpen) MINIMUM_SYNC_DELAY else getBackgroundSyncInterval(SdkInstanceManager.getAllInstances())
        return !hasSynced || lastSyncTime + minimumSyncDelay < currentTime
    }

    internal fun isRttEvent(triggerEvents: Set<String>, eventName: String): Boolean {
        return triggerEvents.contains(eventName)
    }

    fun shouldShowTrigger(lastShowTime:Long, globalMinimumDelay:Long, currentTime: Long): Boolean {
        // The comparison is strict. With lastShowTime 5,000 and a delay of 1,000, currentTime
        // 6,000 returns false and 6,001 returns true.
        return lastShowTime + globalMinimumDelay < currentTime
    }

    internal fun isDNDActive(dndTime: DndTime, currentHour: Int, currentMinutes: Int): Boolean {
        return !CoreEvaluator().canShowCampaignNow(dndTime.startTime, dndTime.endTime, currentHour, currentMinutes)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun isPayloadEmpty(message: TriggerCampaign): Boolean {
        // Returns false only when the payload is present and has a non-zero length, so a null or
        // zero-length payload counts as empty.
        if (message.notificationPayload != null) {
            val notificationPayload = message.notificationPayload
            if (notificationPayload == null || notificationPayload.length() != 0) {
                return  false
            }
        }
        return true
    }

    internal fun canShowTriggerMessage(campaign: TriggerCampaign, lastSyncTime: Long, currentTime: Long): Boolean {
        // Checks run in order and the first failure returns false: type, then expiry and status,
        // then staleness of the last sync, then minimum delay since the last show, then show
        // count.
        if (campaign.campaignType != CAMPAIGN_TYPE_GENERAL) {
            logger.log(LogLevel.INFO, message = {
                "$tag canShowTriggerMessage() : ${campaign.campaignId} is not of type $CAMPAIGN_TYPE_GENERAL. Cannot show"
            })
            return false
        }

        if (campaign.expiry < currentTime || campaign.status != CAMPAIGN_STATUS_ACTIVE) {
            logger.log(LogLevel.INFO, message = { "$tag canShowTriggerMessage() : ${campaign.campaignId} is no longer active cannot show"})
            return false
        }

        // Check if the campaign data is up to date
        if (campaign.deliveryControls.maxSyncDelay + lastSyncTime < currentTime && lastSyncTime != DEFAULT_LAST_SYNC_TIME) {
            // Example: maxSyncDelay 3,600,000, lastSyncTime 10,000,000 and currentTime 13,700,000
            // are rejected, since 13,600,000 < 13,700,000.
            logger.log(LogLevel.INFO, message = {
                "$tag canShowTriggerMessage() : ${campaign.campaignId} has not been updated in a while. Cannot show without update"
            })
            return false
        }

        // Check if you can show the campaign based on the minimum delay
        if (campaign.deliveryControls.minimumDelay + campaign.state.lastShowTime > currentTime) {
            logger.log(LogLevel.INFO, message = {
                "$tag canShowTriggerMessage() : ${campaign.campaignId} was shown recently. Cannot show now"
            })
            return false
        }


        // Check if can show based on the show count set on the campaign
        if (campaign.deliveryControls.maxShowCount != MAX_SHOW_COUNT_INFINITE && campaign.deliveryControls.maxShowCount <= campaign.state.showCount) {
            // Example: maxShowCount 3 with showCount 3 is rejected.
            logger.log(LogLevel.INFO, message ={
                "canShowTriggerMessage() : ${campaign.campaignId} has been shown maximum number of times. Cannot be shown again"
            })
            return false
        }

        return true
    }

    internal fun canShowCampaignOffline(message: TriggerCampaign, dndTime: DndTime, currentHour: Int, currentMinutes: Int): Boolean {
        // Showing a campaign offline needs a non-empty payload, the shouldShowOffline flag and no
        // active do-not-disturb window.
        return !isPayloadEmpty(message) && message.deliveryControls.shouldShowOffline && !isDNDActive(dndTime, currentHour, currentMinutes)
    }
}
