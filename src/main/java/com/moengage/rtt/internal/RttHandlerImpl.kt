/*
 * Plugs the module into the core SDK, reporting a single name-and-version entry and, on setup,
 * starting one state observer bound to the SDK instance and one global observer.
 */
package com.moengage.rtt.internal

import android.content.Context
import androidx.annotation.Keep
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.rtt.internal.observers.GlobalRttStateObserver
import com.moengage.rtt.internal.observers.RttStateObserver

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
internal class RttHandlerImpl : BaseModuleHandler {

    override fun getModuleInfo(): List<ModuleInfo> {
        return listOf(ModuleInfo("realtime-trigger", "4.5.1"))
    }

    override fun setup(context: Context, sdkInstance: SdkInstance) {
        RttStateObserver.setupStateObserver(context, sdkInstance)
        GlobalRttStateObserver.setupGlobalStateObserver(context)
    }
}
