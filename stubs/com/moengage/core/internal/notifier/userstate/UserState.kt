// Stand-in for the host SDK's user-state notices.
package com.moengage.core.internal.notifier.userstate

enum class UserState { LOGOUT_STARTED, USER_DELETION_STARTED, USER_DELETION_COMPLETED, USER_UN_REGISTERED }

data class UserStateData(val state: UserState, val shouldHandleAsync: Boolean)

interface UserStateObserver {
    fun onStateChange(data: UserStateData)
}
