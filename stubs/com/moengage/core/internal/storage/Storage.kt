// Stand-in for the host SDK's storage switch: each instance has a current storage; a storage
// change opens the next one and hands the old and the new one to the module's migration handler.
package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData

fun interface StorageMigrationHandler {
    fun migrate(context: Context, sdkInstance: SdkInstance, oldStorage: DataAccessor, newStorage: DataAccessor)
}

private val storages = HashMap<String, DataAccessor>()
private val generations = HashMap<String, Int>()

fun getDataAccessorForInstance(context: Context, sdkInstance: SdkInstance): DataAccessor = synchronized(storages) {
    storages.getOrPut(sdkInstance.instanceMeta.instanceId) {
        DataAccessor(context, "moe_${sdkInstance.instanceMeta.instanceId}")
    }
}

fun handleStorageConfigurationChange(
    context: Context,
    sdkInstance: SdkInstance,
    data: SdkTrackingStateData,
    tag: String,
    migrationHandler: StorageMigrationHandler
) {
    Logger.print { "$tag handleStorageConfigurationChange() : $data" }
    val instanceId = sdkInstance.instanceMeta.instanceId
    val oldStorage = getDataAccessorForInstance(context, sdkInstance)
    val newStorage = synchronized(storages) {
        val generation = (generations[instanceId] ?: 0) + 1
        generations[instanceId] = generation
        DataAccessor(context, "moe_${instanceId}_$generation").also { storages[instanceId] = it }
    }
    migrationHandler.migrate(context, sdkInstance, oldStorage, newStorage)
}
