// Stand-in for the host SDK's action notices.
package com.moengage.core.internal.notifier.action

import com.moengage.core.internal.collection.Data

enum class Action { EVENT_TRACKED }

data class ActionData(val action: Action, val data: Data, val shouldHandleAsync: Boolean)

interface ActionObserver {
    fun onAction(data: ActionData)
}
