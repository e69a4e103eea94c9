package com.moengage.rtt.internal.repository

/**
 * The trigger events of the active stored campaigns.
 */
internal class RttCache {
    @Volatile
    var triggerEvents: Set<String> = emptySet()
}
