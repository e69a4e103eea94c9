package com.moengage.rtt.internal.model.network

/**
 * These keys must exactly match the field names in the response JSON, or the lookups miss.
 */
internal const val RESPONSE_ATTR_USER_IN_SEGMENT = "user_in_segment"

internal const val RESPONSE_ATTR_SHOW_NOTIFICATION = "show_notification"

internal const val RESPONSE_ATTR_PAYLOAD = "payload"
