// Stand-in for the host SDK's network response type.
package com.moengage.core.internal.rest

sealed class NetworkResponse

class ResponseSuccess(val data: String) : NetworkResponse()

class ResponseFailure(val errorCode: Int) : NetworkResponse()
