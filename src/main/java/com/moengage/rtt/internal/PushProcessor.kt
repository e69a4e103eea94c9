/*
 * Decides when and how a trigger campaign becomes a shown notification. EventProcessor enters
 * through processOfflineNotification or showNotificationOrScheduleNotification. Each of these
 * shows at once or sets an alarm, depending on the campaign's show delay. The alarm fires a
 * broadcast to RttReceiver carrying the campaign id, the payload as a string and an offline flag.
 * showScheduledNotification is the alarm-time counterpart: it reloads the campaign by id,
 * reattaches the payload string and routes it by that flag. The offline route adds a
 * do-not-disturb check and rewrites the payload. Every shown notification passes through
 * showNotification, which hands the payload to PushHelper and then records the campaign state.
 */
package com.moengage.rtt.internal

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.getPendingIntentBroadcast
import com.moengage.core.internal.utils.jsonToBundle
import com.moengage.pushbase.internal.PushHelper
import com.moengage.rtt.internal.model.TriggerCampaign
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject

internal class PushProcessor(
    private val sdkInstance: SdkInstance
) {
    private val tag = "${MODULE_TAG}PushProcessor"

    internal fun processOfflineNotification(context: Context, campaign: TriggerCampaign) {
        try {
            // A positive delay schedules the notification; zero or a negative delay shows it now.
            // For example, a showDelay of 5000 sets an alarm 5000 ms from now.
            if (campaign.deliveryControls.showDelay > 0) {
                scheduleNotification(context, campaign, true)
            } else {
                showOfflineNotification(context, campaign)
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag processOfflineNotification() : " }
        }
    }

    private fun showOfflineNotification(context: Context, campaign: TriggerCampaign) {
        sdkInstance.logger.log {
            "$tag showOfflineNotification() : Will try to show notification offline. $campaign"
        }

        if (campaign.notificationPayload == null) {
            return
        }
        val evaluator = Evaluator(sdkInstance.logger)
        // The hour and minute passed with the stored DND time come from a GMT calendar, not the
        // device time zone.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))

        if (!evaluator.canShowCampaignOffline(
                campaign,
                RttInstanceProvider.getRepositoryForInstance(context, sdkInstance).getDndTime(),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)
            )
        ) {
            return
        }

        // The offline marker is added to the payload itself, so it travels with the bundle built
        // in showNotification.
        campaign.notificationPayload?.put("shownOffline", true)
        val campaignId = campaign.notificationPayload?.getString("gcm_campaign_id") ?: return
        // The payload gets a new campaign id, made of the old id plus "DTSDK" and the current
        // millis. For example, "abc" becomes "abcDTSDK" followed by the time. The unmodified id is
        // the one logged.
        campaign.notificationPayload?.put("gcm_campaign_id", "${campaignId}DTSDK${currentMillis()}")
        logNotificationShownOffline(context, sdkInstance, campaignId)
        showNotification(context, campaign)
    }

    private fun scheduleNotification(context: Context, campaign: TriggerCampaign, isOffline: Boolean) {
        try {
            sdkInstance.logger.log {
                "$tag scheduleNotification() : Scheduling: $campaign"
            }

            if (campaign.notificationPayload == null) {
                return
            }

            // The scheduled event is logged before the alarm is built, so it is recorded even if
            // setting the alarm later throws.
            logOfflineScheduledEvent(context, sdkInstance, campaign)

            val notificationIntent = Intent(context, RttReceiver::class.java)

            notificationIntent.action = ACTION_SHOW_NOTIFICATION
            notificationIntent.putExtra(EXTRA_CAMPAIGN_ID, campaign.campaignId)
            // The payload is sent as its JSON string, which showScheduledNotification parses back
            // into a JSONObject.
            notificationIntent.putExtra(EXTRA_NOTIFICATION_PAYLOAD, "${campaign.notificationPayload}")
            notificationIntent.putExtra(EXTRA_ATTR_OFFLINE, isOffline)
            notificationIntent.putExtra("moe_app_id", sdkInstance.instanceMeta.instanceId)

            // The request code is the current millis cut to an Int, so broadcasts created in
            // different milliseconds get different request codes.
            val pendingIntent = getPendingIntentBroadcast(
                context, currentMillis().toInt(), notificationIntent
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC_WAKEUP uses wall-clock time and can wake the device, firing at now plus
            // showDelay.
            alarmManager
                .set(
                    AlarmManager.RTC_WAKEUP, currentMillis() + campaign.deliveryControls
                        .showDelay, pendingIntent
                )
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag scheduleNotification() : "
            }
        }
    }

    internal fun showNotificationOrScheduleNotification(context: Context, campaign: TriggerCampaign) {
        sdkInstance.logger.log { "$tag showNotificationOrScheduleNotification() : $campaign" }

        // Only null is rejected here; EventProcessor has already turned away empty payloads on its
        // path.
        if (campaign.notificationPayload == null) {
            sdkInstance.logger.log {
                "$tag showNotificationOrScheduleNotification() : payload empty, cannot show campaign."
            }
            return
        }

        if (campaign.deliveryControls.showDelay > 0) {
            scheduleNotification(context, campaign, false)
        } else {
            showNotification(context, campaign)
        }
    }

    private fun showNotification(context: Context, campaign: TriggerCampaign) {
        val notificationPayload = campaign.notificationPayload ?: return

        // The JSON payload becomes a Bundle because PushHelper takes push data in that form.
        val bundle = jsonToBundle(notificationPayload)
        PushHelper.getInstance().handlePushPayload(context, bundle)

        // The campaign state is updated with the current time only after the payload has been
        // handed to PushHelper.
        RttInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            .updateCampaignState(campaign, currentMillis())
    }

    @WorkerThread
    internal fun showScheduledNotification(
        context: Context,
        campaignId: String,
        payloadString: String,
        isOffline: Boolean
    ) {
        // A blank id or payload from the alarm intent ends the work before any repository access.
        if (campaignId.isBlank() || payloadString.isBlank()) {
            return
        }
        val campaign = RttInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            .getCampaignById(campaignId) ?: return
        // The expiry is compared with currentMillis, so it is a millisecond timestamp; a campaign
        // that expired while its alarm was pending is dropped.
        if (campaign.expiry < currentMillis()) {
            // expired
            return
        }
        // The payload carried in the intent replaces whatever the reloaded campaign holds.
        campaign.notificationPayload = JSONObject(payloadString)
        if (isOffline) {
            // The offline route runs the DND check again at delivery time rather than at
            // scheduling time.
            showOfflineNotification(context, campaign)
        } else {
            showNotification(context, campaign)
        }
    }
}
