/*
 * Builds the request bodies for the sync and payload calls and posts them through ApiManager. A
 * ResponseParser then turns the raw response into a NetworkResult.
 */
package com.moengage.rtt.internal.repository.remote

import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.SdkInstance
import com.moengage.rtt.internal.CAMPAIGN_ID
import com.moengage.rtt.internal.model.network.CampaignSyncPayload
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal class RemoteRepositoryImpl(
    sdkInstance: SdkInstance,
    private val apiManager: ApiManager
) : RemoteRepository {

    private val responseParser = ResponseParser(sdkInstance)

    override fun syncCampaigns(payload: CampaignSyncPayload): NetworkResult {
        // The payload object is serialised with kotlinx.serialization.
        return responseParser.parseSyncResponse(apiManager.syncCampaigns(Json.encodeToString(payload)))
    }

    override fun fetchCampaignPayload(campaignId: String, datapoint: JSONObject, queryParams: JSONObject): NetworkResult {
        // The body nests the tracked event under "event" and the default request parameters under
        // "query_params".
        val body = JSONObject()
            .put(CAMPAIGN_ID, campaignId)
            .put("event", datapoint)
            .put("query_params", queryParams)
        return responseParser.parseUisResponse(apiManager.fetchCampaignPayload(body.toString()))
    }
}
