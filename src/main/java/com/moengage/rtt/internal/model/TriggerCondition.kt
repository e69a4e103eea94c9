/*
 * An event name paired with a JSON condition; TriggerCampaign defaults both to empty values.
 */
package com.moengage.rtt.internal.model

import org.json.JSONObject

internal data class TriggerCondition(val eventName: String, val condition: JSONObject)
