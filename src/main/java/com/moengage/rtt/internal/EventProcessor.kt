/*
 * Turns one tracked event into at most one real-time trigger notification. It reads the event
 * name, the transformed attributes and the datapoint. Then it passes a global delay gate, a
 * trigger-event check and a campaign lookup, each of which ends processing silently when it fails.
 * Next it asks the repository for the campaign payload. A null payload sends the campaign down the
 * offline notification path, while a usable payload is attached to the campaign and shown or
 * scheduled. Every throwable is caught here, so a failed event never reaches the caller.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import org.json.JSONObject

internal class EventProcessor(
    private val sdkInstance: SdkInstance
) {
    private val tag = "${MODULE_TAG}EventProcessor"

    fun processEvent(context: Context, eventData: Data) {
        try {
            sdkInstance.logger.log {
                "$tag processEvent() : event: $eventData"
            }

            // Without a name no trigger event can match, so the event is dropped after logging.
            val eventName = eventData.getString("eventName")
            if (eventName == null) {
                sdkInstance.logger.log {
                    "$tag processEvent() : Event name is null, cannot process further"
                }
                return
            }

            // Missing attributes default to an empty object, so campaign matching still runs for
            // events that carry none.
            val eventAttributes = eventData.getJSONObject("eventAttributeTransformed", JSONObject())
            // Unlike the attributes, the datapoint has no default and is required for the payload
            // request below.
            val datapoint = eventData.getJSONObject("datapoint")
            if (datapoint == null) {
                sdkInstance.logger.log {
                    "$tag processEvent() : Datapoint "
                }
                return
            }

            // The repository is looked up on every call rather than held as a field, so it always
            // matches the given context and instance.
            val repository = RttInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val evaluator = Evaluator(sdkInstance.logger)

            // 1. Global delay check
            if (!evaluator.shouldShowTrigger(repository.getLastShowTime(), repository.getGlobalDelay(), currentMillis())) {
                // Returning here skips all further work, including the trigger-event lookup, while
                // the global delay is still running.
                return
            }

            sdkInstance.logger.log {
                "$tag processEvent() : Trigger Events: ${repository.getCache().triggerEvents}"
            }

            // 2. Is this a trigger event?
            if (!evaluator.isRttEvent(repository.getCache().triggerEvents, eventName)) {
                return
            }

            // 3. Get applicable campaign
            val campaign = repository.getCampaignToShow(eventName, eventAttributes) ?: return

            sdkInstance.logger.log {
                "$tag processEvent() : Eligible campaign $campaign"
            }

            // 4. Get campaign payload
            val campaignPayload = repository.getCampaignPayload(campaign, datapoint)
            // A null result takes the offline path, which relies on whatever payload the campaign
            // already carries, because nothing is assigned to it here.
            if (campaignPayload == null) {

                PushProcessor(sdkInstance).processOfflineNotification(context, campaign)

            } else if (campaignPayload.isUserInSegment && campaignPayload.shouldShowNotification) {

                val payload = campaignPayload.notificationPayload
                // An empty JSON object counts as nothing to show, as a null one does.
                if (payload == null || payload.length() == 0) {
                    return
                }
                // PushProcessor reads the payload from the campaign, so it must be attached before
                // handing over.
                campaign.notificationPayload = campaignPayload.notificationPayload
                PushProcessor(sdkInstance).showNotificationOrScheduleNotification(context, campaign)

            }

        } catch (t: Throwable) {
            // A disabled account or SDK is logged without its stack trace, while every other
            // throwable is logged with it.
            if (t is NetworkRequestDisabledException) {
                sdkInstance.logger.log(LogLevel.ERROR) {
                    "$tag processEvent() : Account or SDK Disabled."
                }
            } else {
                sdkInstance.logger.log(LogLevel.ERROR, t) {
                    "$tag processEvent() : "
                }
            }
        }
    }
}
