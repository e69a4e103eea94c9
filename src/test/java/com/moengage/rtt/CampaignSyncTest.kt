/*
 * Covers the campaign sync: storing campaigns, the 15-minute wait and later deletions. It also
 * covers the foreground trigger, the Evaluator's due rule, and the dropping of expired and
 * malformed campaigns. Other cases are the gates that stop a sync and what a failed sync leaves
 * behind. Results are read from the repository's cache and stored rows after drain().
 */
package com.moengage.rtt

import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.rtt.internal.Evaluator
import com.moengage.rtt.internal.MINIMUM_SYNC_DELAY
import com.moengage.rtt.internal.repository.remote.ResponseParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CampaignSyncTest : RttTestBase() {

    @Test
    fun `syncTriggers stores the campaigns, waits 15 minutes, then drops what the server dropped`() {
        val sale = campaign("sale", "buy", JSONObject().put("item", "shoe"))
        server.setCampaigns(syncResponse(sale, campaign("welcome", "open_app")))

        MoERttHelper.syncTriggers(context, appId)
        drain()
        // Both campaigns are stored, so both trigger events are cached.
        assertEquals(setOf("buy", "open_app"), repository().getCache().triggerEvents)
        val stored = repository().getCampaignById("sale")!!
        assertEquals("general", stored.campaignType)
        assertEquals("shoe", stored.triggerCondition.condition.getString("item"))
        assertEquals(5L, stored.deliveryControls.maxShowCount)
        assertEquals(sale.getLong("expiry"), stored.expiry)
        assertEquals("Title sale", stored.notificationPayload!!.getString("title"))
        // Records one show, so the end of the test can check that show state survives a later
        // sync.
        repository().updateCampaignState(stored, System.currentTimeMillis())

        server.setCampaigns(syncResponse(sale))
        MoERttHelper.syncTriggers(context, appId)
        // An unknown app id changes nothing.
        MoERttHelper.syncTriggers(context, "unknown-app")
        drain()
        // The server has dropped welcome, but a second sync right after the first is not due, so
        // the cache is unchanged.
        assertEquals(setOf("buy", "open_app"), repository().getCache().triggerEvents)

        // Moving the last sync time back past MINIMUM_SYNC_DELAY makes the next sync due.
        repository().storeLastSyncTime(System.currentTimeMillis() - MINIMUM_SYNC_DELAY - 1000)
        MoERttHelper.syncTriggers(context)
        drain()
        // Welcome is now gone, and sale keeps its show count of 1 through the resync.
        assertEquals(setOf("buy"), repository().getCache().triggerEvents)
        assertNull(repository().getCampaignById("welcome"))
        assertEquals(1L, repository().getCampaignById("sale")!!.state.showCount)
    }

    @Test
    fun `the app coming to the foreground syncs`() {
        server.setCampaigns(syncResponse(campaign("welcome", "open_app")))

        LifecycleManager.onAppForeground(context)
        drain()

        assertEquals(setOf("open_app"), repository().getCache().triggerEvents)
    }

    @Test
    fun `a sync is due when none was made yet, or once the delay has passed`() {
        val evaluator = Evaluator(Logger("test"))
        sdkInstance.remoteConfig.rttConfig.syncInterval = 60_000

        // With a last sync at 1,000,000 and no sync yet by this controller, 1 ms later is due.
        // After one, on an app open, 900,000 ms later is not due and 900,001 is. On a non-open
        // trigger, 60,000 ms later is not due and 60,001 is.
        assertTrue(evaluator.isSyncRequired(false, 1_000_000, 1_000_001, true))
        assertFalse(evaluator.isSyncRequired(true, 1_000_000, 1_900_000, true))
        assertTrue(evaluator.isSyncRequired(true, 1_000_000, 1_900_001, true))
        assertFalse(evaluator.isSyncRequired(true, 1_000_000, 1_060_000, false))
        assertTrue(evaluator.isSyncRequired(true, 1_000_000, 1_060_001, false))
    }

    @Test
    fun `a sync drops expired and malformed campaigns, and a malformed response stores nothing`() {
        // Expired a second before the sync, so it is not kept.
        val expired = campaign("old", "open_app").put("expiry", System.currentTimeMillis() - 1000)
        // Without a condition this campaign is dropped, while the valid one is still stored.
        val malformed = campaign("broken", "open_app").apply { remove("condition") }
        server.setCampaigns(syncResponse(expired, malformed, campaign("good", "buy")))

        MoERttHelper.syncTriggers(context, appId)
        drain()

        assertEquals(setOf("buy"), repository().getCache().triggerEvents)
        assertEquals(setOf("good"), repository().getActiveCampaignIds())

        val parser = ResponseParser(sdkInstance)
        // A response missing min_delay_across_campaigns fails as a whole.
        val noDelay = syncResponse(campaign("good", "buy")).apply { remove("min_delay_across_campaigns") }
        assertTrue(parser.parseSyncResponse(ResponseSuccess(noDelay.toString())) is ResultFailure)
        // A campaigns array holding a string instead of an object fails as well.
        val notAnObject = syncResponse().put("campaigns", org.json.JSONArray().put("text"))
        assertTrue(parser.parseSyncResponse(ResponseSuccess(notAnObject.toString())) is ResultFailure)
    }

    @Test
    fun `no sync runs while RTT or API calls are disabled`() {
        server.setCampaigns(syncResponse(campaign("good", "buy")))

        // Each switch is turned off for one sync and then restored, and neither sync may store
        // anything.
        sdkInstance.remoteConfig.moduleStatus.isRttEnabled = false
        MoERttHelper.syncTriggers(context, appId)
        drain()
        sdkInstance.remoteConfig.moduleStatus.isRttEnabled = true
        sdkInstance.remoteConfig.isAppEnabled = false
        MoERttHelper.syncTriggers(context, appId)
        drain()

        assertTrue(repository().getActiveCampaignIds().isEmpty())
    }

    @Test
    fun `a failed sync keeps what was stored and is tried again`() {
        server.setCampaigns(syncResponse(campaign("good", "buy")))
        MoERttHelper.syncTriggers(context, appId)
        drain()
        val lastSyncTime = repository().getLastSyncTime()

        // This answer lacks min_delay_across_campaigns, so the sync fails.
        server.setCampaigns(JSONObject().put("campaigns", org.json.JSONArray()))
        repository().storeLastSyncTime(lastSyncTime - MINIMUM_SYNC_DELAY - 1000)
        MoERttHelper.syncTriggers(context, appId)
        drain()

        assertEquals(setOf("good"), repository().getActiveCampaignIds())
        // The last sync time keeps its moved-back value, so a sync is still due next time.
        assertEquals(lastSyncTime - MINIMUM_SYNC_DELAY - 1000, repository().getLastSyncTime())
    }
}
