/*
 * Gives each test a local campaign server and a newly registered SDK instance whose InitConfig
 * carries that server's address. setUpHost starts the server before building the instance, and
 * tearDownHost unregisters every instance before stopping the server. The RTT module handler is
 * created by reflection and set up on the new instance. Tests use drain to wait for work queued on
 * an instance's task handler and waitUntil to poll for effects on other threads. The companion
 * builds campaign and sync-response JSON in the form the server stores and returns.
 */
package com.moengage.rtt

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import campaignserver.CampaignServer
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.RemoteConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.rtt.internal.RttInstanceProvider
import com.moengage.rtt.internal.repository.RttRepository
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays the host: a campaign server with campaigns, and a fresh SDK instance pointed at it with
 * the module set up as the host loads it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RttTestBase {
    protected val context: Application get() = RuntimeEnvironment.getApplication()
    protected val server = CampaignServer()
    protected lateinit var sdkInstance: SdkInstance
    protected val appId get() = sdkInstance.instanceMeta.instanceId

    @Before
    fun setUpHost() {
        // GlobalState is shared process-wide, so the flag is reset before every test rather than
        // carried over from an earlier one.
        GlobalState.isForeground = false
        // start() returns the server's base URL, so the server must be running before the instance
        // that points at it is created.
        sdkInstance = newInstance(server.start())
    }

    @After
    fun tearDownHost() {
        // Removes every registered instance, including extra ones a test made through newInstance.
        // getAllInstances hands back a copy, so removing inside the loop does not change the map
        // being iterated. In the stub, removeInstance also drops the instance's Notifier
        // observers.
        SdkInstanceManager.getAllInstances().keys.forEach { SdkInstanceManager.removeInstance(it) }
        server.stop()
    }

    /**
     * With setup false the instance is registered without the RTT module. A random id keeps tests
     * apart; passing an existing id re-registers under that id.
     */
    protected fun newInstance(baseUrl: String, setup: Boolean = true, id: String = "app-${UUID.randomUUID()}"): SdkInstance {
        val instance = SdkInstance(InstanceMeta(id), InitConfig(baseUrl), RemoteConfig())
        SdkInstanceManager.addInstance(instance)
        if (setup) {
            // The handler's constructor is made accessible before use, and the handler is reached
            // only through BaseModuleHandler, the way the host loads a module by name.
            val handler = Class.forName("com.moengage.rtt.internal.RttHandlerImpl")
                .getDeclaredConstructor().apply { isAccessible = true }.newInstance() as BaseModuleHandler
            handler.setup(context, instance)
        }
        return instance
    }

    /**
     * Resolved on every call, so after a test replaces sdkInstance this returns the new instance's
     * repository.
     */
    internal fun repository(): RttRepository = RttInstanceProvider.getRepositoryForInstance(context, sdkInstance)

    /**
     * Waits until the instance's task handler has run everything handed to it so far.
     */
    protected fun drain(instance: SdkInstance = sdkInstance) {
        val latch = CountDownLatch(1)
        instance.taskHandler.executeRunnable { latch.countDown() }
        // Fails the test instead of hanging if the queued runnable has not run within 10 seconds.
        assertTrue(latch.await(10, TimeUnit.SECONDS))
    }

    protected fun waitUntil(timeoutMillis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(20)
        }
        // Checked once more after the deadline, so a condition that turns true during the last
        // sleep still counts; returns false instead of asserting.
        return condition()
    }

    protected fun notifications() =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.toList()

    companion object {
        // Defaults: at most 5 shows, no show delay, no minimum gap between notifications, no
        // offline support, a one-day sync limit and expiry. The payload title "Title <id>" is what
        // tests match on.
        fun campaign(id: String, event: String, condition: JSONObject = JSONObject()): JSONObject {
            val now = System.currentTimeMillis()
            return JSONObject()
                .put("campaign_id", id)
                .put("status", "active")
                .put("type", "general")
                .put("trigger_event_name", event)
                .put("condition", condition)
                .put("max_times", 5)
                .put("show_delay", 0)
                .put("min_delay_between_notifications", 0)
                .put("should_support_offline", false)
                .put("max_sync_delay", 86_400_000L)
                .put("priority", 3)
                .put("should_ignore_dnd", false)
                .put("last_updated", now)
                .put("expiry", now + 86_400_000L)
                .put("payload", JSONObject().put("gcm_campaign_id", id).put("title", "Title $id").put("text", "Text $id"))
        }

        // A -1 DND start and end means no DND window, and a zero minimum delay means no global gap
        // between campaigns.
        fun syncResponse(vararg campaigns: JSONObject): JSONObject = JSONObject()
            .put("min_delay_across_campaigns", 0)
            .put("dnd_start_time", -1)
            .put("dnd_end_time", -1)
            .put("campaigns", JSONArray(campaigns.toList()))
    }
}
