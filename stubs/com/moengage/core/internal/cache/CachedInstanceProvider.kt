// Stand-in for the host SDK's per-instance cache.
package com.moengage.core.internal.cache

class CachedInstanceProvider<T> {
    private val instances = HashMap<String, T>()

    @Synchronized
    fun getOrPut(instanceId: String, defaultValue: () -> T): T = instances.getOrPut(instanceId, defaultValue)

    @Synchronized
    fun removeInstance(instanceId: String) {
        instances.remove(instanceId)
    }
}
