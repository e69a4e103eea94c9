/*
 * Immutable pair of start and end times, held by SyncData.
 */
package com.moengage.rtt.internal.model

internal data class DndTime(val startTime: Long, val endTime: Long)
