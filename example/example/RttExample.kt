/*
 * Runs the module end to end against a campaign server started in the same process. The server
 * serves two campaigns, and an SDK instance is registered with the value the server's start()
 * returns as its config. The module's handler is then loaded by class name and set up. Bringing
 * the app to the foreground leads to a sync, after which the stored campaigns are printed per
 * trigger event. Three events are then tracked one by one, each followed by a print of the
 * notification titles then active.
 */
package example

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import campaignserver.CampaignServer
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.RemoteConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.rtt.internal.RttInstanceProvider
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does the host's part on Robolectric: a campaign server with two campaigns, an instance pointed
 * at it, the module loaded by name, the app brought to the foreground, and events tracked.
 */
@RunWith(RobolectricTestRunner::class)
class RttExample {

    /**
     * Builds one campaign in the shape the sync answer carries. It is active, may be shown up to 3
     * times with no delay or gap, is allowed offline, and expires a day (86,400,000 ms) after it
     * is built.
     */
    private fun campaign(id: String, event: String, condition: JSONObject, title: String): JSONObject {
        val now = System.currentTimeMillis()
        return JSONObject()
            .put("campaign_id", id).put("status", "active").put("type", "general")
            .put("trigger_event_name", event).put("condition", condition)
            .put("max_times", 3).put("show_delay", 0).put("min_delay_between_notifications", 0)
            .put("should_support_offline", true).put("max_sync_delay", 86_400_000L).put("priority", 3)
            .put("should_ignore_dnd", false).put("last_updated", now).put("expiry", now + 86_400_000L)
            .put("payload", JSONObject().put("gcm_campaign_id", id).put("title", title).put("text", "Tap to see more"))
    }

    /**
     * Queues a runnable on the instance's task handler and blocks the test thread until it has
     * run. The caller reads the module's results only after this returns.
     */
    private fun waitForModule(sdkInstance: SdkInstance) {
        val latch = CountDownLatch(1)
        sdkInstance.taskHandler.executeRunnable { latch.countDown() }
        latch.await()
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val server = CampaignServer()
        server.setCampaigns(
            JSONObject().put("min_delay_across_campaigns", 0).put("dnd_start_time", -1).put("dnd_end_time", -1)
                .put("campaigns", JSONArray()
                    .put(campaign("cart-reminder", "add_to_cart", JSONObject().put("item", "shoe"), "Shoes in your cart"))
                    .put(campaign("welcome-back", "app_open", JSONObject(), "Welcome back"))
                )
        )
        val sdkInstance = SdkInstance(InstanceMeta("example-app"), InitConfig(server.start()), RemoteConfig())
        SdkInstanceManager.addInstance(sdkInstance)

        // The constructor is made accessible, so a non-public constructor can still be called; the
        // result is used only through BaseModuleHandler.
        val handler = Class.forName("com.moengage.rtt.internal.RttHandlerImpl")
            .getDeclaredConstructor().apply { isAccessible = true }.newInstance() as BaseModuleHandler
        println("Loaded module: ${handler.getModuleInfo()}")
        handler.setup(context, sdkInstance)

        // Coming to the foreground is what triggers the first campaign sync here.
        LifecycleManager.onAppForeground(context)
        waitForModule(sdkInstance)
        val repository = RttInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        // Sorted so the printed order does not depend on the set's iteration order.
        for (event in repository.getCache().triggerEvents.sorted()) {
            repository.getCampaignsForEvent(event).forEach {
                println("Synced campaign ${it.campaignId}: event $event, condition ${it.triggerCondition.condition}")
            }
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Of the three pairs, only the last matches both cart-reminder's trigger event add_to_cart
        // and its condition item=shoe; no campaign has search as its event.
        for ((event, item) in listOf("add_to_cart" to "hat", "search" to "shoe", "add_to_cart" to "shoe")) {
            MoEAnalyticsHelper.trackEvent(context, event, Properties().addAttribute("item", item), "example-app")
            waitForModule(sdkInstance)
            val shown = notificationManager.activeNotifications.map {
                "\"${it.notification.extras.getString(Notification.EXTRA_TITLE)}\""
            }
            println("Tracked $event with item=$item; notifications shown: $shown")
        }
        server.stop()
    }
}
