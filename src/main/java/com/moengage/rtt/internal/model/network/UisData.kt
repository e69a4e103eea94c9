/*
 * Response key names, plus the parsed answer on whether the user is in the segment and whether a
 * notification should show.
 */
package com.moengage.rtt.internal.model.network

import org.json.JSONObject

internal const val RESPONSE_ATTR_USER_IN_SEGMENT = "user_in_segment"

internal const val RESPONSE_ATTR_SHOW_NOTIFICATION = "show_notification"

internal const val RESPONSE_ATTR_PAYLOAD = "payload"

/**
 * The server's answer to a payload request.
 */
internal data class UisData(
    val isUserInSegment: Boolean,
    val shouldShowNotification: Boolean,
    val notificationPayload: JSONObject?
)
