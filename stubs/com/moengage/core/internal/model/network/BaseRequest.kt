// Stand-in for the host SDK's base request: what every request carries.
package com.moengage.core.internal.model.network

import org.json.JSONObject

class BaseRequest(val appId: String, val defaultParams: JSONObject)
