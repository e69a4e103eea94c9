package com.moengage.rtt.internal.model

/**
 * Represents the sync data received in a sync response.
 */
internal data class SyncData(
    val globalDelay: Long,
    val dndTime: DndTime,
    val campaigns: List<TriggerCampaign>,
)
