// Stand-in for the host SDK's log levels and event properties (com.moengage.core), which are
// not to be had here: only the members this module calls.
package com.moengage.core

import org.json.JSONObject

object LogLevel {
    const val ERROR = 1
    const val INFO = 3
    const val VERBOSE = 5
}

/**
 * Attributes of a tracked event.
 */
class Properties {
    internal val attributes = JSONObject()
    internal var isInteractive = true

    fun addAttribute(attrName: String, attrValue: Any?): Properties {
        attributes.put(attrName, attrValue)
        return this
    }

    fun setNonInteractive(): Properties {
        isInteractive = false
        return this
    }
}
