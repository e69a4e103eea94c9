/*
 * Declares the module's storage operations. RttRepository implements them by delegation to a
 * LocalRepositoryImpl. The migration handler uses two implementations to copy data between
 * storages.
 */
package com.moengage.rtt.internal.repository.local

import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.rtt.internal.model.DndTime
import com.moengage.rtt.internal.model.TriggerCampaign

/**
 * Local storage of the module: times and DND in preferences, campaigns in DEVICE_TRIGGERS.
 */
internal interface LocalRepository {
    fun storeLastSyncTime(time: Long)

    fun getLastSyncTime(): Long

    fun storeLastShowTime(time: Long)

    fun getLastShowTime(): Long

    fun storeGlobalDelay(time: Long)

    fun getGlobalDelay(): Long

    fun storeDndTime(dndTime: DndTime)

    fun getDndTime(): DndTime

    fun updateCampaignState(campaign: TriggerCampaign): Int

    fun clearData()

    /**
     * These ids go to the server with each sync request.
     */
    fun getActiveCampaignIds(): Set<String>

    /**
     * RttRepository passes the current time here after each successful sync.
     */
    fun deleteExpiredCampaigns(expiryTime: Long): Int

    fun getTriggerEvents(): Set<String>

    fun addOrUpdateCampaigns(campaigns: List<TriggerCampaign>)

    fun getBaseRequest(): BaseRequest

    fun getCampaignsForEvent(eventName: String): List<TriggerCampaign>

    fun getCampaignById(campaignId: String): TriggerCampaign?

    fun isSdkEnabled(): Boolean

    /**
     * Checked before every sync and before each payload fetch.
     */
    fun isStorageAndAPICallEnabled(): Boolean
}
