// Stand-in for the host SDK's app lifecycle tracking: onAppForeground and onAppBackground are the
// host's calls when the app's first screen starts and its last one stops.
package com.moengage.core.internal.lifecycle

import android.content.Context
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import java.util.concurrent.CopyOnWriteArrayList

object LifecycleManager {
    private val backgroundListeners = CopyOnWriteArrayList<AppBackgroundListenerInternal>()

    fun addBackgroundListener(listener: AppBackgroundListenerInternal) = backgroundListeners.add(listener)

    fun onAppForeground(context: Context) {
        GlobalState.isForeground = true
        Notifier.notifyAppState(AppStateData(AppState.APP_FOREGROUND))
    }

    fun onAppBackground(context: Context) {
        GlobalState.isForeground = false
        Notifier.notifyAppState(AppStateData(AppState.APP_BACKGROUND))
        backgroundListeners.forEach { it.onAppBackground(context) }
    }
}
