// Stand-in for the host SDK's instance registry, status checks, DND rule and module interface
// (com.moengage.core.internal): only the members this module calls, plus addInstance and
// removeInstance, which the host calls when it initialises or drops an instance.
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.SdkStatus

object SdkInstanceManager {
    private val instances = LinkedHashMap<String, SdkInstance>()

    /**
     * The first instance added is the default one.
     */
    @Synchronized
    fun addInstance(sdkInstance: SdkInstance) {
        instances[sdkInstance.instanceMeta.instanceId] = sdkInstance
    }

    @Synchronized
    fun removeInstance(instanceId: String) {
        instances.remove(instanceId)
        Notifier.removeObservers(instanceId)
    }

    @Synchronized
    fun getDefaultInstance(): SdkInstance? = instances.values.firstOrNull()

    @Synchronized
    fun getInstanceForAppId(appId: String): SdkInstance? = instances[appId]

    @Synchronized
    fun getAllInstances(): Map<String, SdkInstance> = LinkedHashMap(instances)
}

object CoreInternalHelper {
    fun getSdkStatus(context: Context, sdkInstance: SdkInstance): SdkStatus = sdkInstance.sdkStatus

    fun isStorageAndAPICallEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        sdkInstance.sdkStatus.isEnabled && sdkInstance.remoteConfig.isAppEnabled
}

/**
 * DND times are HHMM in GMT, e.g. 2200 to 700; -1 means no window. A window may span midnight.
 */
class CoreEvaluator {
    fun canShowCampaignNow(dndStartTime: Long, dndEndTime: Long, currentHour: Int, currentMinute: Int): Boolean {
        if (dndStartTime == -1L || dndEndTime == -1L) return true
        val now = currentHour * 100L + currentMinute
        val insideWindow = if (dndStartTime <= dndEndTime) {
            now in dndStartTime until dndEndTime
        } else {
            now >= dndStartTime || now < dndEndTime
        }
        return !insideWindow
    }
}

/**
 * What the host calls on a module it loads by name.
 */
interface BaseModuleHandler {
    fun getModuleInfo(): List<ModuleInfo>

    fun setup(context: Context, sdkInstance: SdkInstance)
}
