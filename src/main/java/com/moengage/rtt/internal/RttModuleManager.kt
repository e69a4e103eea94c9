/*
 * Registers this object once, on the first initialiseModule call, as an app-background listener
 * with LifecycleManager. From then on, each time the app goes to background it asks
 * BackgroundSyncManager to schedule a background sync.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.logger.Logger

object RttModuleManager : AppBackgroundListenerInternal {

    private val tag = "${MODULE_TAG}RttModuleManager"

    private var hasInitialised = false

    private val lock = Any()

    fun initialiseModule() {
        if (hasInitialised) return
        synchronized(lock) {
            // Rechecked under the lock so that two callers racing past the first check cannot both
            // register the listener.
            if (hasInitialised) return

            Logger.print { "$tag initialiseModule() : Initialising Rtt module" }

            LifecycleManager.addBackgroundListener(this)
            hasInitialised = true
        }
    }

    /**
     * Schedules a background sync when the app goes into background.
     */
    override fun onAppBackground(context: Context) {
        Logger.print { "$tag onAppBackground() : " }
        BackgroundSyncManager.scheduleBackgroundSync(context)
    }
}
