/*
 * Sends one POST with a JSON body to a path under the instance's base URL and maps the outcome to
 * a NetworkResponse. A 2xx answer gives its body text, any other answer gives its status code, and
 * a thrown exception gives -1.
 */
package com.moengage.rtt.internal.repository.remote

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.rtt.internal.MODULE_TAG
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts the module's requests as JSON to the instance's campaign server (initConfig.baseUrl).
 */
internal class ApiManager(private val sdkInstance: SdkInstance) {

    private val tag = "${MODULE_TAG}ApiManager"

    fun syncCampaigns(body: String): NetworkResponse = post("rtt/sync", body)

    fun fetchCampaignPayload(body: String): NetworkResponse = post("rtt/payload", body)

    private fun post(path: String, body: String): NetworkResponse {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL("${sdkInstance.initConfig.baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is written as UTF-8, and the stream is closed before the status is read.
            connection.outputStream.use { it.write(body.toByteArray()) }
            val responseCode = connection.responseCode
            // Any status outside 200..299, such as 304 or 500, becomes a failure carrying that
            // code, and the body is not read.
            if (responseCode !in 200..299) {
                sdkInstance.logger.log { "$tag post() : $path answered $responseCode" }
                return ResponseFailure(responseCode)
            }
            ResponseSuccess(connection.inputStream.use { it.readBytes().decodeToString() })
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag post() : $path" }
            // -1 stands for no HTTP status, as when connecting, a timeout or writing throws.
            ResponseFailure(-1)
        } finally {
            // Runs on every path, including the early return above.
            connection?.disconnect()
        }
    }
}

/**
 * Applied to connect and read separately, so one request can wait up to 10 seconds on each.
 */
private const val TIMEOUT_MILLIS = 10_000
