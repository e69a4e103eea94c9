/*
 * Checks what the RTT module does when the host reports state changes through Notifier: logout,
 * user deletion, environment switch, de-initialisation and storage change. Each test first syncs
 * one campaign, "sale" triggered by "buy", and shows it once. It then sends a state and checks the
 * repository in one of two ways. Either the trigger cache, stored campaign, last sync time and
 * last show time are gone, or they carry over to newly built objects or storage.
 */
package com.moengage.rtt

import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingState
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData
import com.moengage.core.internal.notifier.userstate.UserState
import com.moengage.core.internal.notifier.userstate.UserStateData
import com.moengage.core.internal.storage.getDataAccessorForInstance
import com.moengage.rtt.internal.RttInstanceProvider
import com.moengage.rtt.internal.repository.local.LocalRepositoryImpl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class StateChangeTest : RttTestBase() {

    private fun syncAndShowOnce() {
        server.setCampaigns(syncResponse(campaign("sale", "buy")))
        MoERttHelper.syncTriggers(context, appId)
        drain()
        trackBuy()
        // A show count of 1 proves the whole sync-and-show path ran before any state is sent.
        assertEquals(1L, repository().getCampaignById("sale")!!.state.showCount)
    }

    private fun trackBuy() {
        MoEAnalyticsHelper.trackEvent(context, "buy", Properties(), appId)
        drain()
    }

    private fun sdkState(state: SdkTrackingState, data: JSONObject = JSONObject()) =
        Notifier.notifySdkTrackingState(sdkInstance, SdkTrackingStateData(state, Data(data), false))

    /**
     * A cleared repository reads back 0 for both the last sync time and the last show time.
     */
    private fun assertCleared() {
        assertTrue(repository().getCache().triggerEvents.isEmpty())
        assertNull(repository().getCampaignById("sale"))
        assertEquals(0L, repository().getLastSyncTime())
        assertEquals(0L, repository().getLastShowTime())
    }

    @Test
    fun `logout and environment switch clear the stored campaigns until the next sync`() {
        syncAndShowOnce()
        // Sets the global delay to zero, so the later lack of a show comes from the cleared
        // campaign and not from the minimum gap between shows.
        repository().storeGlobalDelay(0)

        Notifier.notifyUserState(sdkInstance, UserStateData(UserState.LOGOUT_STARTED, true))
        // Logout is handled on the task handler, so the test drains first. User deletion and
        // environment switch are asserted with no drain, so they are expected to have cleared by
        // the time the notify call returns.
        drain()
        assertCleared()
        trackBuy()
        assertEquals(0L, repository().getLastShowTime())

        // With the last sync time reset to 0, the server returns every active campaign whose
        // last_updated is above 0, so "sale" comes back.
        MoERttHelper.syncTriggers(context, appId)
        drain()
        assertEquals(setOf("buy"), repository().getCache().triggerEvents)
        sdkState(SdkTrackingState.SDK_ENVIRONMENT_SWITCHED)
        assertCleared()
    }

    @Test
    fun `user deletion clears the stored campaigns`() {
        syncAndShowOnce()

        Notifier.notifyUserState(sdkInstance, UserStateData(UserState.USER_DELETION_COMPLETED, false))

        assertCleared()
    }

    @Test
    fun `after de-initialisation the controller and repository are built anew and a new setup registers again`() {
        syncAndShowOnce()
        val controller = RttInstanceProvider.getControllerForInstance(sdkInstance)
        val repository = repository()

        // shouldDeInitialiseGlobalInstance is true in the state data.
        sdkState(SdkTrackingState.SDK_DE_INITIALISED, JSONObject().put("shouldDeInitialiseGlobalInstance", true))
        SdkInstanceManager.removeInstance(appId)
        // Re-registers under the same id and base URL, so the module's setup runs a second time
        // for that id.
        sdkInstance = newInstance(sdkInstance.initConfig.baseUrl, id = appId)

        assertNotSame(controller, RttInstanceProvider.getControllerForInstance(sdkInstance))
        assertNotSame(repository, repository())
        trackBuy()
        // 2 and not 1: the stored show count survived de-initialisation, and the new repository
        // reads it and adds this show.
        assertEquals(2L, repository().getCampaignById("sale")!!.state.showCount)
        Notifier.notifyAppState(AppStateData(AppState.APP_FOREGROUND))
        // Exactly one log line after the foreground notice: the global state observer is
        // registered after the second setup, but not twice.
        assertEquals(1, ShadowLog.getLogsForTag("MoE").count { it.msg.contains("GlobalRttStateObserver onStateChange()") })
    }

    @Test
    fun `after a storage change the campaigns and show counts are read from the new storage`() {
        syncAndShowOnce()
        // The accessor is captured before the change so the test can prove a new one replaces it.
        val oldStorage = getDataAccessorForInstance(context, sdkInstance)

        sdkState(SdkTrackingState.SDK_STORAGE_STATE_CHANGED)

        val newStorage = getDataAccessorForInstance(context, sdkInstance)
        assertNotSame(oldStorage, newStorage)
        // Reads the new storage directly with its own LocalRepositoryImpl, proving the campaign
        // and its show count of 1 were copied over.
        val migrated = LocalRepositoryImpl(context, newStorage, sdkInstance).getCampaignById("sale")!!
        assertEquals(1L, migrated.state.showCount)
        assertEquals(setOf("buy"), repository().getCache().triggerEvents)
        trackBuy()
        // The next show is written to the new storage, taking the count from 1 to 2.
        assertEquals(2L, LocalRepositoryImpl(context, newStorage, sdkInstance).getCampaignById("sale")!!.state.showCount)
    }
}
