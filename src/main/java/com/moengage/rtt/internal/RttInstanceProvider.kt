/*
 * Keeps one controller and one repository per instance id in two caches, building each on the
 * first request for that id. A newly built repository loads its trigger events from storage before
 * it is handed out. Removing an entry makes the next request build a fresh one.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.getDataAccessorForInstance
import com.moengage.rtt.internal.repository.RttCache
import com.moengage.rtt.internal.repository.RttRepository
import com.moengage.rtt.internal.repository.local.LocalRepositoryImpl
import com.moengage.rtt.internal.repository.remote.ApiManager
import com.moengage.rtt.internal.repository.remote.RemoteRepositoryImpl

/**
 * Holds one controller and one repository per SDK instance, each built on first use.
 */
internal object RttInstanceProvider {

    private val controllerCache = CachedInstanceProvider<RttController>()

    private val repositoryCache = CachedInstanceProvider<RttRepository>()

    fun getControllerForInstance(sdkInstance: SdkInstance): RttController {
        return controllerCache.getOrPut(sdkInstance.instanceMeta.instanceId) { RttController(sdkInstance) }
    }

    fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): RttRepository {
        // The context given on the first call for an id is the one the repository keeps; later
        // calls with another context get the cached repository.
        return repositoryCache.getOrPut(sdkInstance.instanceMeta.instanceId) {
            // refreshCache() runs before the repository is cached, so getCache() reflects stored
            // campaigns from the first call on.
            RttRepository(
                RemoteRepositoryImpl(sdkInstance, ApiManager(sdkInstance)),
                LocalRepositoryImpl(context, getDataAccessorForInstance(context, sdkInstance), sdkInstance),
                RttCache(),
                sdkInstance
            ).also { it.refreshCache() }
        }
    }

    /**
     * The repository is built again, over the instance's current storage, on next use.
     */
    fun removeRepositoryForInstance(instanceId: String) {
        repositoryCache.removeInstance(instanceId)
    }

    fun removeControllerForInstance(instanceId: String) {
        controllerCache.removeInstance(instanceId)
    }
}
