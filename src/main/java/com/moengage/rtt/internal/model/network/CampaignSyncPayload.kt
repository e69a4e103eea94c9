/*
 * Request body for a campaign sync, serialized by kotlinx.serialization under the JSON keys named
 * by the shared constants and query_params.
 */
package com.moengage.rtt.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class CampaignSyncPayload(
    @SerialName(REQUEST_ATTR_LAST_SYNC_TIME) val lastSyncTime: Long,
    @SerialName(REQUEST_ATTR_CAMPAIGN_IDS) val campaignIds: List<String>,
    @SerialName("query_params") val queryParams: JsonObject
)
