/*
 * Runs trigger campaigns from start to finish against the local server and Robolectric's
 * notification and alarm services. Every test except the Evaluator tests begins by syncing
 * campaigns and adding an action observer that records each tracked event's name. Events go
 * through MoEAnalyticsHelper and then drain, so notifications can be checked right away. Events
 * the module tracks from other threads, such as offline shows and scheduling, are awaited with
 * waitUntil. The last two tests call Evaluator directly with fixed times to check each show rule
 * at its edges.
 */
package com.moengage.rtt

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.os.Looper
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkStatus
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.action.ActionData
import com.moengage.core.internal.notifier.action.ActionObserver
import com.moengage.rtt.internal.EventProcessor
import com.moengage.rtt.internal.Evaluator
import com.moengage.rtt.internal.MAX_SHOW_COUNT_INFINITE
import com.moengage.rtt.internal.RttIntentService
import com.moengage.rtt.internal.model.CampaignState
import com.moengage.rtt.internal.model.DeliveryControls
import com.moengage.rtt.internal.model.DndTime
import com.moengage.rtt.internal.model.TriggerCampaign
import com.moengage.rtt.internal.model.TriggerCondition
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TriggerNotificationTest : RttTestBase() {

    /**
     * A copy-on-write list, because the observer may add names on another thread while waitUntil
     * reads the list.
     */
    private val trackedEvents = CopyOnWriteArrayList<String>()

    private fun syncCampaigns(vararg campaigns: JSONObject) {
        server.setCampaigns(syncResponse(*campaigns))
        MoERttHelper.syncTriggers(context, appId)
        drain()
        // Added after the sync, so it records every action from then on. That includes the test's
        // own events and the ones the module tracks.
        Notifier.addActionObserver(sdkInstance, object : ActionObserver {
            override fun onAction(data: ActionData) {
                trackedEvents.add(data.data.getString("eventName")!!)
            }
        })
    }

    private fun track(event: String, vararg attributes: Pair<String, Any>) {
        val properties = Properties()
        attributes.forEach { properties.addAttribute(it.first, it.second) }
        MoEAnalyticsHelper.trackEvent(context, event, properties, appId)
        drain()
    }

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun `a tracked trigger event that meets the condition shows the campaign once`() {
        syncCampaigns(campaign("sale", "buy", JSONObject().put("item", "shoe")), campaign("welcome", "open_app"))

        // "hat" fails the campaign's item condition, and "search" is no campaign's trigger, so
        // neither shows anything.
        track("buy", "item" to "hat")
        track("search", "item" to "shoe")
        assertEquals(0, notifications().size)

        track("buy", "item" to "shoe")
        assertEquals(listOf("Title sale"), notifications().map { it.notification.title() })
        val shown = repository().getCampaignById("sale")!!
        assertEquals(1L, shown.state.showCount)
        assertTrue(shown.state.lastShowTime > 0)
        // Showing updates both the campaign's own last show time and the repository-wide one, to
        // the same value.
        assertEquals(shown.state.lastShowTime, repository().getLastShowTime())
    }

    @Test
    fun `with the server unreachable an offline campaign is shown offline`() {
        syncCampaigns(campaign("sale", "buy").put("should_support_offline", true))
        // With the server stopped, connections to it are refused, so the module cannot fetch the
        // payload online.
        server.stop()

        track("buy")

        val extras = notifications().single().notification.extras
        assertEquals("true", extras.getString("shownOffline"))
        // The offline notification's campaign id begins with the campaign id followed by "DTSDK".
        assertTrue(extras.getString("gcm_campaign_id")!!.startsWith("saleDTSDK"))
        // The offline-show event is tracked off the test thread, so it is polled for.
        assertTrue(waitUntil { "NOTIFICATION_OFFLINE_MOE" in trackedEvents })
    }

    @Test
    fun `a delayed campaign shows only when its alarm fires`() {
        syncCampaigns(campaign("sale", "buy").put("show_delay", 60_000))
        val before = System.currentTimeMillis()

        track("buy")
        assertEquals(0, notifications().size)
        assertTrue(waitUntil { "DT_CAMPAIGN_SCHEDULED" in trackedEvents })

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarm = shadowOf(alarmManager).nextScheduledAlarm!!
        // The alarm is set at least show_delay (60,000 ms) after the event was tracked.
        assertTrue(alarm.triggerAtMs >= before + 60_000)
        // Firing the PendingIntent and idling the main looper only records a service start in
        // Robolectric. The test then builds RttIntentService with that intent and runs
        // handleIntent itself.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val serviceIntent = shadowOf(context).nextStartedService
        Robolectric.buildIntentService(RttIntentService::class.java, serviceIntent).create().handleIntent()

        assertEquals(listOf("Title sale"), notifications().map { it.notification.title() })
    }

    @Test
    fun `an alarm for a campaign that is gone or expired shows nothing`() {
        syncCampaigns(campaign("sale", "buy").put("show_delay", 60_000))
        track("buy")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarm = shadowOf(alarmManager).nextScheduledAlarm!!

        // The stored campaign is removed after the alarm is set, so when the alarm fires the
        // service finds nothing to show.
        repository().clearData()
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        Robolectric.buildIntentService(RttIntentService::class.java, shadowOf(context).nextStartedService)
            .create().handleIntent()

        assertEquals(0, notifications().size)
    }

    @Test
    fun `the highest priority, then the latest updated, eligible campaign is shown`() {
        // Priority 1 loses to priority 5. Among the priority-5 campaigns, "newest" has the latest
        // last_updated but is of type "smart", which fails the show check. So "newer" (now) beats
        // "older" (now - 10,000).
        val now = System.currentTimeMillis()
        syncCampaigns(
            campaign("low", "buy").put("priority", 1),
            campaign("older", "buy").put("priority", 5).put("last_updated", now - 10_000),
            campaign("newer", "buy").put("priority", 5).put("last_updated", now),
            campaign("newest", "buy").put("priority", 5).put("last_updated", now + 1).put("type", "smart")
        )

        assertEquals("newer", repository().getCampaignToShow("buy", JSONObject())!!.campaignId)
    }

    @Test
    fun `an event without a datapoint, with the SDK disabled or within the global delay shows nothing`() {
        syncCampaigns(campaign("sale", "buy"))
        // Has eventName and attributes but no "datapoint" key, which MoEAnalyticsHelper always
        // sets.
        val withoutDatapoint = JSONObject().put("eventName", "buy").put("eventAttributeTransformed", JSONObject())
        EventProcessor(sdkInstance).processEvent(context, Data(withoutDatapoint))
        assertEquals(0, notifications().size)

        // A disabled SDK status blocks the show; it is turned back on so the next case tests only
        // the delay.
        sdkInstance.sdkStatus = SdkStatus(false)
        track("buy")
        assertEquals(0, notifications().size)
        sdkInstance.sdkStatus = SdkStatus(true)

        // A 60,000 ms global delay with the last show at this moment leaves the next show 60 s
        // away, so nothing is shown.
        repository().storeGlobalDelay(60_000)
        repository().storeLastShowTime(System.currentTimeMillis())
        track("buy")
        assertEquals(0, notifications().size)
    }

    @Test
    fun `a campaign is shown only while it is general, active, fresh, not too recent and not too often`() {
        val evaluator = Evaluator(Logger("test"))
        val now = 10_000_000L
        // The 1000 and 5000 in DeliveryControls are the limits the checks below probe, and expiry
        // defaults to one millisecond after now.
        fun campaign(
            type: String = "general",
            status: String = "active",
            expiry: Long = now + 1,
            maxShowCount: Long = 2,
            showCount: Long = 0,
            lastShowTime: Long = 0
        ) = TriggerCampaign(
            "id", status, JSONObject(), type, TriggerCondition("buy", JSONObject()),
            DeliveryControls(maxShowCount, 0, 1000, true, 5000, 3, false), 0,
            CampaignState(lastShowTime, showCount), expiry, JSONObject().put("title", "t")
        )

        // A second argument of now - 5000 passes, now - 5001 fails, and 0 passes. So a gap of more
        // than 5000 blocks the show, but 0 is not measured that way.
        assertTrue(evaluator.canShowTriggerMessage(campaign(), now - 5000, now))
        assertTrue(evaluator.canShowTriggerMessage(campaign(), 0, now))
        assertFalse(evaluator.canShowTriggerMessage(campaign(type = "smart"), now, now))
        assertFalse(evaluator.canShowTriggerMessage(campaign(status = "expired"), now, now))
        assertFalse(evaluator.canShowTriggerMessage(campaign(expiry = now - 1), now, now))
        assertFalse(evaluator.canShowTriggerMessage(campaign(), now - 5001, now))
        // A last show at now - 999 is too recent, while exactly 1000 ms ago is allowed.
        assertFalse(evaluator.canShowTriggerMessage(campaign(lastShowTime = now - 999), now, now))
        assertTrue(evaluator.canShowTriggerMessage(campaign(lastShowTime = now - 1000), now, now))
        // A show count equal to the maximum of 2 blocks; MAX_SHOW_COUNT_INFINITE allows any count,
        // here 99.
        assertFalse(evaluator.canShowTriggerMessage(campaign(showCount = 2), now, now))
        assertTrue(evaluator.canShowTriggerMessage(campaign(maxShowCount = MAX_SHOW_COUNT_INFINITE, showCount = 99), now, now))
        // A gap of exactly 1000 against a delay of 1000 is refused; 1001 passes, so the gap must
        // be strictly larger.
        assertFalse(evaluator.shouldShowTrigger(now - 1000, 1000, now))
        assertTrue(evaluator.shouldShowTrigger(now - 1001, 1000, now))
    }

    @Test
    fun `an offline campaign is not shown inside the DND window, nor without a payload`() {
        val evaluator = Evaluator(Logger("test"))
        val offline = TriggerCampaign(
            "id", "active", JSONObject(), "general", TriggerCondition("buy", JSONObject()),
            DeliveryControls(2, 0, 0, true, 0, 3, false), 0, CampaignState(0, 0), 0, JSONObject().put("title", "t")
        )
        val gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        // The current GMT hour is used only where DND is -1, so any hour must pass.
        val hour = gmt.get(Calendar.HOUR_OF_DAY)

        assertTrue(evaluator.canShowCampaignOffline(offline, DndTime(-1, -1), hour, 30))
        // 2200 to 700 spans midnight. 23:30 is 2330, at or after 2200, and 06:59 is 659, below
        // 700, so both are inside. 07:00 is 700, not below 700, so the end is exclusive.
        assertFalse(evaluator.canShowCampaignOffline(offline, DndTime(2200, 700), 23, 30))
        assertFalse(evaluator.canShowCampaignOffline(offline, DndTime(2200, 700), 6, 59))
        assertTrue(evaluator.canShowCampaignOffline(offline, DndTime(2200, 700), 7, 0))
        // 100 to 300 does not span midnight, and 12:00 is 1200, outside it.
        assertTrue(evaluator.canShowCampaignOffline(offline, DndTime(100, 300), 12, 0))
        offline.notificationPayload = JSONObject()
        // An empty payload alone blocks the offline show, even with no DND window.
        assertFalse(evaluator.canShowCampaignOffline(offline, DndTime(-1, -1), hour, 30))
    }
}
