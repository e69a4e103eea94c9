/*
 * Result of a sync call: a success flag and optional sync data.
 */
package com.moengage.rtt.internal.model.network

import com.moengage.rtt.internal.model.SyncData

internal data class SyncResponse(
    val isSuccess: Boolean,
    val syncData: SyncData? = null
)
