/*
 * JSON key names for the campaign sync request body.
 */
package com.moengage.rtt.internal.model.network

internal const val REQUEST_ATTR_LAST_SYNC_TIME = "last_sync_time"
internal const val REQUEST_ATTR_CAMPAIGN_IDS = "campaign_ids"
