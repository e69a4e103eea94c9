/*
 * Joins the local and remote repositories and the trigger-event cache for one instance. Calls it
 * does not override go by delegation to one of the two stores. Sync, campaign choice, payload
 * fetch and show recording combine both stores. The cache is recomputed from storage after every
 * successful sync and every clear, so readers of getCache() see the current stored campaigns'
 * trigger events.
 */
package com.moengage.rtt.internal.repository

import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.serializers.toJsonObject
import com.moengage.core.internal.utils.currentMillis
import com.moengage.rtt.internal.Evaluator
import com.moengage.rtt.internal.MODULE_TAG
import com.moengage.rtt.internal.evaluateCondition
import com.moengage.rtt.internal.model.SyncData
import com.moengage.rtt.internal.model.TriggerCampaign
import com.moengage.rtt.internal.model.network.CampaignSyncPayload
import com.moengage.rtt.internal.model.network.UisData
import com.moengage.rtt.internal.repository.local.LocalRepository
import com.moengage.rtt.internal.repository.remote.RemoteRepository
import org.json.JSONObject

/**
 * Through delegation, getLastSyncTime() goes to the local repository and the one-argument
 * syncCampaigns to the remote one.
 */
internal class RttRepository(
    private val remoteRepository: RemoteRepository,
    private val localRepository: LocalRepository,
    private val cache: RttCache,
    private val sdkInstance: SdkInstance
) : LocalRepository by localRepository, RemoteRepository by remoteRepository {

    private val tag = "${MODULE_TAG}RttRepository"

    fun getCache(): RttCache = cache

    fun refreshCache() {
        cache.triggerEvents = getTriggerEvents()
    }

    /**
     * Overridden so that clearing storage also empties the cached trigger events.
     */
    override fun clearData() {
        localRepository.clearData()
        refreshCache()
    }

    /**
     * Fetches the campaigns changed since the last sync and stores them.
     *
     * @return true when the server answered and the answer was stored
     */
    fun syncCampaigns(): Boolean {
        // The server gets the last sync time, the stored active campaign ids and the default
        // request parameters.
        val payload = CampaignSyncPayload(
            getLastSyncTime(),
            getActiveCampaignIds().toList(),
            getBaseRequest().defaultParams.toJsonObject()
        )
        val result = syncCampaigns(payload)
        if (result !is ResultSuccess) {
            sdkInstance.logger.log { "$tag syncCampaigns() : Sync failed." }
            return false
        }
        val syncData = result.data as SyncData
        // One timestamp serves as both the expiry cut-off and the new sync time.
        val currentTime = currentMillis()
        storeGlobalDelay(syncData.globalDelay)
        storeDndTime(syncData.dndTime)
        addOrUpdateCampaigns(syncData.campaigns)
        deleteExpiredCampaigns(currentTime)
        // Stored only after the campaigns are in, so a failed sync, which returns above, keeps the
        // old time and stays due.
        storeLastSyncTime(currentTime)
        // Done last, so the cache reflects the rows after both the update and the expiry delete.
        refreshCache()
        return true
    }

    /**
     * The first campaign for the event, in priority order, that may be shown now and whose
     * condition the attributes meet.
     */
    fun getCampaignToShow(eventName: String, attributes: JSONObject): TriggerCampaign? {
        val evaluator = Evaluator(sdkInstance.logger)
        val lastSyncTime = getLastSyncTime()
        val currentTime = currentMillis()
        // Campaigns are checked in the order getCampaignsForEvent gives. Each must pass the
        // delivery checks before its condition is evaluated, and null means none passed.
        return getCampaignsForEvent(eventName).firstOrNull {
            evaluator.canShowTriggerMessage(it, lastSyncTime, currentTime) &&
                evaluateCondition(sdkInstance, it.triggerCondition.condition, attributes)
        }
    }

    /**
     * @return the server's answer, or null when the request failed
     */
    fun getCampaignPayload(campaign: TriggerCampaign, datapoint: JSONObject): UisData? {
        // A disabled account or SDK throws instead of returning null, so callers see it apart from
        // a failed request.
        if (!isStorageAndAPICallEnabled()) throw NetworkRequestDisabledException("Account or SDK disabled.")
        val result = fetchCampaignPayload(campaign.campaignId, datapoint, getBaseRequest().defaultParams)
        // Any result that is not a success holding UisData gives null.
        return (result as? ResultSuccess)?.data as? UisData
    }

    fun updateCampaignState(campaign: TriggerCampaign, time: Long) {
        // The campaign object is changed first and then written back, and the time is also stored
        // as the global last show time; for example, showCount 2 is stored as 3.
        campaign.state.lastShowTime = time
        campaign.state.showCount += 1
        updateCampaignState(campaign)
        storeLastShowTime(time)
    }
}
