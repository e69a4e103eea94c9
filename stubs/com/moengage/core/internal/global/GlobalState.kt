// Stand-in for the host SDK's global state.
package com.moengage.core.internal.global

object GlobalState {
    @Volatile
    var isForeground = false
}
