/*
 * Result of a segment call: a success flag and optional data.
 */
package com.moengage.rtt.internal.model.network

internal data class UisResponse(
    val isSuccess: Boolean,
    val uisData: UisData? = null
)
