// Stand-in for the host SDK's tracking-state notices.
package com.moengage.core.internal.notifier.sdkstate

import com.moengage.core.internal.collection.Data

enum class SdkTrackingState {
    SDK_DE_INITIALISED,
    SETUP_SDK_FOR_BACKGROUND_MODE,
    SDK_STORAGE_STATE_CHANGED,
    SDK_ENVIRONMENT_SWITCHED
}

data class SdkTrackingStateData(val state: SdkTrackingState, val data: Data, val shouldHandleAsync: Boolean)

interface SdkTrackingStateObserver {
    fun onStateChange(data: SdkTrackingStateData)
}
