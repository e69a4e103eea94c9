// Stand-in for the host SDK's notifier: it keeps the observers, and the host's notify calls hand
// each notice to them.
package com.moengage.core.internal.notifier

import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.action.ActionData
import com.moengage.core.internal.notifier.action.ActionObserver
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.userstate.UserStateData
import com.moengage.core.internal.notifier.userstate.UserStateObserver
import java.util.concurrent.CopyOnWriteArrayList

object Notifier {
    private val globalAppStateObservers = CopyOnWriteArrayList<AppStateObserver>()
    private val appStateObservers = HashMap<String, MutableList<AppStateObserver>>()
    private val userStateObservers = HashMap<String, MutableList<UserStateObserver>>()
    private val actionObservers = HashMap<String, MutableList<ActionObserver>>()
    private val sdkTrackingStateObservers = HashMap<String, MutableList<SdkTrackingStateObserver>>()

    fun addAppStateObserver(observer: AppStateObserver) = globalAppStateObservers.add(observer)

    fun removeAppStateObserver(observer: AppStateObserver) = globalAppStateObservers.remove(observer)

    fun addAppStateObserver(sdkInstance: SdkInstance, observer: AppStateObserver) =
        observersOf(appStateObservers, sdkInstance).add(observer)

    fun addUserStateObserver(sdkInstance: SdkInstance, observer: UserStateObserver) =
        observersOf(userStateObservers, sdkInstance).add(observer)

    fun addActionObserver(sdkInstance: SdkInstance, observer: ActionObserver) =
        observersOf(actionObservers, sdkInstance).add(observer)

    fun addSdkTrackingStateObserver(sdkInstance: SdkInstance, observer: SdkTrackingStateObserver) =
        observersOf(sdkTrackingStateObservers, sdkInstance).add(observer)

    /**
     * Tells the global observers and those of every instance the host holds.
     */
    fun notifyAppState(data: AppStateData) {
        globalAppStateObservers.forEach { it.onStateChange(data) }
        SdkInstanceManager.getAllInstances().values.forEach { sdkInstance ->
            observersOf(appStateObservers, sdkInstance).forEach { it.onStateChange(data) }
        }
    }

    fun notifyUserState(sdkInstance: SdkInstance, data: UserStateData) =
        observersOf(userStateObservers, sdkInstance).forEach { it.onStateChange(data) }

    fun notifyAction(sdkInstance: SdkInstance, data: ActionData) =
        observersOf(actionObservers, sdkInstance).forEach { it.onAction(data) }

    fun notifySdkTrackingState(sdkInstance: SdkInstance, data: SdkTrackingStateData) =
        observersOf(sdkTrackingStateObservers, sdkInstance).forEach { it.onStateChange(data) }

    /**
     * The host drops an instance's observers when it drops the instance.
     */
    @Synchronized
    fun removeObservers(instanceId: String) {
        listOf(appStateObservers, userStateObservers, actionObservers, sdkTrackingStateObservers)
            .forEach { it.remove(instanceId) }
    }

    @Synchronized
    private fun <T> observersOf(observers: HashMap<String, MutableList<T>>, sdkInstance: SdkInstance): MutableList<T> =
        observers.getOrPut(sdkInstance.instanceMeta.instanceId) { CopyOnWriteArrayList() }
}
