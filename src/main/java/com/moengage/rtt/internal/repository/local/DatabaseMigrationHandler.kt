/*
 * Copies campaign rows, the last sync and show times, the global delay and the DND window from the
 * old storage to the new one, through a local repository over each. It then drops the instance's
 * cached repository.
 */
package com.moengage.rtt.internal.repository.local

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.storage.StorageMigrationHandler
import com.moengage.rtt.internal.RttInstanceProvider

/**
 * Moves the module's campaigns, times and DND window to the storage the instance moves to.
 */
internal class DatabaseMigrationHandler : StorageMigrationHandler {

    override fun migrate(context: Context, sdkInstance: SdkInstance, oldStorage: DataAccessor, newStorage: DataAccessor) {
        val oldRepository = LocalRepositoryImpl(context, oldStorage, sdkInstance)
        val newRepository = LocalRepositoryImpl(context, newStorage, sdkInstance)
        // Stored campaigns carry their last show time and show count, so the show state moves with
        // them.
        newRepository.addOrUpdateCampaigns(oldRepository.getStoredCampaigns())
        newRepository.storeLastSyncTime(oldRepository.getLastSyncTime())
        newRepository.storeLastShowTime(oldRepository.getLastShowTime())
        newRepository.storeGlobalDelay(oldRepository.getGlobalDelay())
        newRepository.storeDndTime(oldRepository.getDndTime())
        // The cached repository still wraps a local repository over the old storage, so it is
        // dropped once the copy is done.
        RttInstanceProvider.removeRepositoryForInstance(sdkInstance.instanceMeta.instanceId)
    }
}
