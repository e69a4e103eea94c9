/*
 * Immutable per-campaign delivery settings; TriggerCampaign starts with every field zero or false.
 */
package com.moengage.rtt.internal.model

internal data class DeliveryControls(
    val maxShowCount: Long,
    val showDelay: Long,
    val minimumDelay: Long,
    val shouldShowOffline: Boolean,
    val maxSyncDelay: Long,
    val priority: Long,
    val shouldIgnoreDnd: Boolean
)
