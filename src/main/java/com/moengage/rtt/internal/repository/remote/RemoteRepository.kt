/*
 * Declares the two server calls; on success, the NetworkResult carries the parsed type named on
 * each method.
 */
package com.moengage.rtt.internal.repository.remote

import com.moengage.core.internal.model.NetworkResult
import com.moengage.rtt.internal.model.network.CampaignSyncPayload
import org.json.JSONObject

internal interface RemoteRepository {
    /**
     * ResultSuccess holds SyncData.
     */
    fun syncCampaigns(payload: CampaignSyncPayload): NetworkResult

    /**
     * ResultSuccess holds UisData.
     */
    fun fetchCampaignPayload(campaignId: String, datapoint: JSONObject, queryParams: JSONObject): NetworkResult
}
