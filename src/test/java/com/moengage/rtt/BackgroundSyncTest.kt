/*
 * Checks that background triggers lead to a campaign sync: the app going to the background, the
 * module manager's listener, the background-mode tracking state and the scheduled job. Most tests
 * first give the server a single open_app campaign. They then wait for the cached trigger events
 * to equal that one event. The rest cover the foreground guard and the rules across several
 * instances for whether background sync runs and at what interval. After each test every instance
 * is removed.
 */
package com.moengage.rtt

import android.app.job.JobParameters
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingState
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData
import com.moengage.rtt.internal.BackgroundSyncManager
import com.moengage.rtt.internal.RttModuleManager
import com.moengage.rtt.internal.RttSyncJob
import com.moengage.rtt.internal.getBackgroundSyncInterval
import com.moengage.rtt.internal.isBackgroundDataSyncEnabled
import com.moengage.rtt.internal.isFeatureEnabledForAnyInstance
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog

class BackgroundSyncTest : RttTestBase() {

    /**
     * True only when the cache holds exactly open_app, so an empty result does not count.
     */
    private fun synced() = repository().getCache().triggerEvents == setOf("open_app")

    /**
     * Lets the last scheduled run find no instance, so that the chain of runs ends here.
     */
    @After
    fun endBackgroundSync() {
        SdkInstanceManager.getAllInstances().keys.forEach { SdkInstanceManager.removeInstance(it) }
        // Gives a run already under way time to end before the next test starts.
        Thread.sleep(500)
    }

    private fun holdCampaignWithShortInterval() {
        server.setCampaigns(syncResponse(campaign("welcome", "open_app")))
        // A small interval, so a scheduled background run can come while the test waits.
        sdkInstance.remoteConfig.rttConfig.syncInterval = 100
    }

    @Test
    fun `the app going to the background leads to a sync`() {
        holdCampaignWithShortInterval()
        LifecycleManager.onAppBackground(context)

        assertTrue(waitUntil { synced() })
    }

    @Test
    fun `nothing is scheduled with background sync disabled or RTT disabled remotely`() {
        holdCampaignWithShortInterval()
        // Each switch is turned off for one background change and restored right after, so each is
        // shown to stop a sync on its own.
        sdkInstance.initConfig.rtt.isBackgroundSyncEnabled = false
        LifecycleManager.onAppBackground(context)
        sdkInstance.initConfig.rtt.isBackgroundSyncEnabled = true
        sdkInstance.remoteConfig.moduleStatus.isRttEnabled = false
        LifecycleManager.onAppBackground(context)
        sdkInstance.remoteConfig.moduleStatus.isRttEnabled = true

        // The shorter wait is a window in which no sync may appear.
        assertFalse(waitUntil(600) { synced() })
    }

    @Test
    fun `the module manager registers once as a background listener and schedules the sync`() {
        holdCampaignWithShortInterval()
        RttModuleManager.initialiseModule()
        RttModuleManager.initialiseModule()
        LifecycleManager.onAppBackground(context)

        // Two initialisations but one log line for the background change, so the listener is
        // registered once.
        assertEquals(1, ShadowLog.getLogsForTag("MoE").count { it.msg.contains("RttModuleManager onAppBackground()") })
        assertTrue(waitUntil { synced() })
    }

    @Test
    fun `setting up for background mode syncs`() {
        holdCampaignWithShortInterval()
        val data = SdkTrackingStateData(SdkTrackingState.SETUP_SDK_FOR_BACKGROUND_MODE, Data(JSONObject()), false)
        Notifier.notifySdkTrackingState(sdkInstance, data)
        drain()

        assertTrue(synced())
    }

    @Test
    fun `the sync job returns at once, then syncs and finishes`() {
        holdCampaignWithShortInterval()
        val release = CountDownLatch(1)
        // Holds the task handler with a runnable that waits up to five seconds on the latch; until
        // release, the test expects neither a sync nor a finished job.
        sdkInstance.taskHandler.executeRunnable { release.await(5, TimeUnit.SECONDS) }
        val job = Robolectric.setupService(RttSyncJob::class.java)

        // True from onStartJob means the job keeps running after the call returns, and its end is
        // reported later.
        assertTrue(job.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        assertFalse(synced() || shadowOf(job).isJobFinished)
        release.countDown()

        assertTrue(waitUntil { shadowOf(job).isJobFinished })
        assertTrue(synced())
    }

    @Test
    fun `a background sync is skipped while the app is in the foreground`() {
        holdCampaignWithShortInterval()
        // With the foreground flag set, even a direct background sync stores nothing.
        GlobalState.isForeground = true

        BackgroundSyncManager.onBackgroundSync(context)

        assertFalse(synced())
    }

    @Test
    fun `background sync needs every instance to allow it and takes the largest interval`() {
        val other = newInstance(sdkInstance.initConfig.baseUrl, setup = false)
        other.remoteConfig.rttConfig.syncInterval = 900
        sdkInstance.remoteConfig.rttConfig.syncInterval = 3600
        val instances = SdkInstanceManager.getAllInstances()

        // The larger of 900 and 3600 is taken.
        assertEquals(3600L, getBackgroundSyncInterval(instances))
        // Background data sync needs every instance to allow it, so one instance turning it off
        // turns it off for all.
        assertTrue(isBackgroundDataSyncEnabled(instances))
        assertTrue(isFeatureEnabledForAnyInstance(context, instances))
        other.initConfig.rtt.isBackgroundSyncEnabled = false
        assertFalse(isBackgroundDataSyncEnabled(instances))
        sdkInstance.remoteConfig.moduleStatus.isRttEnabled = false
        // The feature counts as enabled while any instance has RTT on; it is off with none on or
        // with no instances at all.
        assertTrue(isFeatureEnabledForAnyInstance(context, instances))
        other.remoteConfig.moduleStatus.isRttEnabled = false
        assertFalse(isFeatureEnabledForAnyInstance(context, instances))
        assertFalse(isFeatureEnabledForAnyInstance(context, emptyMap()))
    }
}
