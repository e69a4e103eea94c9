// Stand-in for the host SDK's exception for a request made while the account or SDK is disabled.
package com.moengage.core.internal.exception

class NetworkRequestDisabledException(message: String) : Exception(message)
