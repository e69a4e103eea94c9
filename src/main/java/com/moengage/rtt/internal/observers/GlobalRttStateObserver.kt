/*
 * Registers one app-state observer with Notifier that schedules a background sync through
 * BackgroundSyncManager each time the app goes to the background. The companion keeps that
 * observer and a flag, so repeated setup calls add nothing until removeGlobalStateObserver
 * unregisters it and clears the flag.
 */
package com.moengage.rtt.internal.observers

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.rtt.internal.BackgroundSyncManager

internal class GlobalRttStateObserver(private val context: Context) : AppStateObserver {

    private val tag = "RTT_4.5.1_GlobalRttStateObserver"

    override fun onStateChange(data: AppStateData) {
        try {
            Logger.print { "$tag onStateChange() : $data" }

            when (data.state) {
                AppState.APP_BACKGROUND -> {
                    // Only APP_BACKGROUND triggers work; every other state falls through to the
                    // empty branch.
                    BackgroundSyncManager.scheduleBackgroundSync(context)
                }

                else -> {}
            }
        } catch (t: Throwable) {
            // Any throwable is logged at ERROR and swallowed, so nothing escapes back to the
            // caller that delivered the state change.
            Logger.print(LogLevel.ERROR, t) { "$tag onStateChange() : " }
        }
    }

    companion object {
        private const val TAG = "RTT_4.5.1_GlobalRttStateObserverCompanion"
        private var isInitialized = false
        private var observer: GlobalRttStateObserver? = null

        /**
         * Registers the global app state observer only once.
         */
        fun setupGlobalStateObserver(context: Context) {
            Logger.print { "$TAG setupGlobalStateObserver(): " }
            if (isInitialized) return

            synchronized(this) {
                // Checked again under the lock so two racing callers cannot both register an
                // observer.
                if (isInitialized) return

                Logger.print { "$TAG setupGlobalStateObserver(): setting up global core event listener" }

                // The context from the first successful call is kept, and later calls with another
                // context are ignored.
                observer = GlobalRttStateObserver(context).also { Notifier.addAppStateObserver(it) }
                isInitialized = true
            }
        }

        /**
         * Removes the observer from Notifier and resets the flag so it can be set up again.
         */
        fun removeGlobalStateObserver() {
            Logger.print { "$TAG removeGlobalStateObserver(): " }
            synchronized(this) {
                // With no observer registered, removal is skipped and the flag is still reset.
                observer?.let { Notifier.removeAppStateObserver(it) }
                observer = null
                isInitialized = false
            }
        }
    }
}
