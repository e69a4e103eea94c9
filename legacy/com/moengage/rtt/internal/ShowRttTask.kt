/*
 * Runs as an asynchronous SDK task for one event and decides whether to show a device-triggered
 * notification for it. It gets the shared repository, then returns early at each gate in turn:
 * push opt-out, the global delay since the last shown trigger, whether the event name is among the
 * cached trigger events, whether a campaign matches, and the SDK, app and RTT flags. Only then
 * does it ask the server for the campaign payload. It shows the campaign offline on failure,
 * otherwise shows or schedules it when the response qualifies. Any exception is logged.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.internal.executor.SDKTask
import com.moengage.core.internal.executor.TaskResult
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.remoteconfig.RConfigManager
import com.moengage.core.internal.utils.MoEUtils

class ShowRttTask(context: Context, private val event: Event) : SDKTask(context) {

    private val tag = "RTT_1.2.00_ShowRttTask"

    override fun execute(): TaskResult {
        Logger.v("$tag execute() : $event")
        try {
            val repository = Injection.getRepository(context)

            // ignore if push opt out
            if (repository.isPushNotificationOptedOut) {
                return taskResult
            }

            val evaluator = Evaluator()

            // Gets the last show time, the global delay and the current millis. False means
            // another trigger was shown too recently.
            if (!evaluator.shouldShowTrigger(
                    repository.lastShowTime,
                    repository.globalDelay, MoEUtils.currentMillis()
                )
            ) {
                Logger.v("$tag execute() : device trigger was shown recently cannot show now.")
                return taskResult
            }

            Logger.v("$tag execute() : Rtt Events: ${repository.cache.triggerEvents}")

            if (!evaluator.isRttEvent(repository.cache.triggerEvents, event.name)) {
                return taskResult
            }

            val campaign = repository.getCampaignToShow(event) ?: return taskResult
            Logger.v("$tag execute() : Eligible campaign $campaign")
            // check for sdk and app config flag
            if (!repository.featureStatus.isSdkEnabled || !RConfigManager.getConfig().isAppEnabled || !RConfigManager.getConfig().isRttEnabled) {
                Logger.v("$tag execute() : Account or feature is disabled. Will not make API call.")
                return taskResult
            }

            val uisData = repository.getCampaignPayload(campaign, event)
            if (uisData == null) {
                //api failed show offline
                PushProcessor().processOfflineNotification(context, campaign)
            } else if (uisData.isUserInSegment && uisData.shouldShowNotification && MoEUtils.hasKeys(uisData.notificationPayload)) {
                // The server's payload replaces the campaign's stored one before it is shown or
                // scheduled.
                campaign.notificationPayload = uisData.notificationPayload
                PushProcessor().showNotificationOrScheduleNotification(context, campaign)
            }
        } catch (e: Exception) {
            Logger.e("$tag execute() : ", e)
        }
        Logger.v("$tag execute() : ")
        return taskResult
    }

    override fun getTaskTag(): String {
        return "RTT_SHOW_RTT"
    }

    override fun isSynchronous(): Boolean {
        return false
    }
}
