// Stand-in for the host SDK's app-state notices.
package com.moengage.core.internal.notifier.appstate

enum class AppState { APP_FOREGROUND, APP_BACKGROUND }

data class AppStateData(val state: AppState)

interface AppStateObserver {
    fun onStateChange(data: AppStateData)
}
