/*
 * Constants shared across the RTT module: the log tag prefix, extra keys, campaign field values,
 * timing defaults in milliseconds and WorkManager names.
 */
package com.moengage.rtt.internal

internal const val MODULE_TAG = "RTT_3.5.0_"

internal const val ACTION_SHOW_NOTIFICATION = "MOE_ACTION_SHOW_NOTIFICATION"

internal const val MINIMUM_SYNC_DELAY = 900000L //15 minutes
internal const val SHOW_RTT_TAG = "RTT_SHOW_RTT"
internal const val CAMPAIGN_STATUS_ACTIVE = "active"
internal const val CAMPAIGN_STATUS_EXPIRED = "expired"
internal const val CAMPAIGN_TYPE_GENERAL = "general"
internal const val CAMPAIGN_ID = "campaign_id"
internal const val ATTRIBUTE_CONDITION = "condition"

internal const val EXTRA_CAMPAIGN_ID = "MOE_CAMPAIGN_ID"
internal const val EXTRA_NOTIFICATION_PAYLOAD = "MOE_NOTIFICATION_PAYLOAD"
internal const val EXTRA_ATTR_OFFLINE = "isOffline"
/**
 * Sentinel value for maxShowCount. When a campaign carries it, Evaluator skips the show-count
 * limit.
 */
internal const val MAX_SHOW_COUNT_INFINITE = -9090909L
/**
 * Zero marks that no sync has happened yet, and Evaluator then skips its staleness check.
 */
internal const val DEFAULT_LAST_SYNC_TIME = 0L
internal const val DEFAULT_LAST_SHOW_TIME = 0L
internal const val DEFAULT_GLOBAL_DELAY = 0L

internal const val DEFAULT_DND_START_TIME = -1L
internal const val DEFAULT_DND_END_TIME = -1L

internal const val TAG_BACKGROUND_DATA_SYNC_WORKER = "RTT_BACKGROUND_DATA_SYNC_WORKER"
internal const val RTT_DATA_SYNC_TAG = "RTT_DATA_SYNC_JOB"
