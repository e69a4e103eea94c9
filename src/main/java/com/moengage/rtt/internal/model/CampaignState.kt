/*
 * Mutable holder of a campaign's last show time and show count.
 */
package com.moengage.rtt.internal.model

internal data class CampaignState(
    var lastShowTime: Long,
    var showCount: Long
)
