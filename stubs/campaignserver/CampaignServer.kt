// Stand-in for the campaign server, on 127.0.0.1 at a free port. It holds the campaigns it is
// given in the sync response's own form and answers from them: POST /rtt/sync with the campaigns
// updated after last_sync_time, and {campaign_id, status: "expired"} for each requested id it no
// longer holds as active; POST /rtt/payload with that campaign's payload when it holds it as
// active. Stopped, it refuses connections.
package campaignserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class CampaignServer {
    private var server: HttpServer? = null

    @Volatile
    private var response = JSONObject().put("min_delay_across_campaigns", 0).put("campaigns", JSONArray())

    /**
     * [syncResponse] has min_delay_across_campaigns, dnd_start_time, dnd_end_time and campaigns.
     */
    fun setCampaigns(syncResponse: JSONObject) {
        response = syncResponse
    }

    /**
     * Starts the server and returns its address.
     */
    fun start(): String {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        httpServer.createContext("/rtt/sync") { exchange -> answer(exchange) { sync(it) } }
        httpServer.createContext("/rtt/payload") { exchange -> answer(exchange) { payload(it) } }
        httpServer.start()
        server = httpServer
        return "http://127.0.0.1:${httpServer.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun activeCampaigns(): List<JSONObject> {
        val campaigns = response.getJSONArray("campaigns")
        return (0 until campaigns.length()).map { campaigns.getJSONObject(it) }
            .filter { it.optString("status") == "active" }
    }

    private fun sync(request: JSONObject): JSONObject {
        val lastSyncTime = request.optLong("last_sync_time", 0)
        val active = activeCampaigns()
        val campaigns = JSONArray()
        active.filter { it.optLong("last_updated") > lastSyncTime }.forEach { campaigns.put(it) }
        val activeIds = active.map { it.optString("campaign_id") }.toSet()
        val requestedIds = request.optJSONArray("campaign_ids") ?: JSONArray()
        for (index in 0 until requestedIds.length()) {
            val campaignId = requestedIds.getString(index)
            if (campaignId !in activeIds) {
                campaigns.put(JSONObject().put("campaign_id", campaignId).put("status", "expired"))
            }
        }
        val answer = JSONObject(response.toString())
        return answer.put("campaigns", campaigns)
    }

    private fun payload(request: JSONObject): JSONObject {
        val campaign = activeCampaigns().firstOrNull { it.optString("campaign_id") == request.optString("campaign_id") }
            ?: return JSONObject().put("user_in_segment", false).put("show_notification", false)
        return JSONObject().put("user_in_segment", true).put("show_notification", true)
            .put("payload", campaign.optJSONObject("payload"))
    }

    private fun answer(exchange: HttpExchange, handler: (JSONObject) -> JSONObject) {
        exchange.use {
            val body = try {
                handler(JSONObject(it.requestBody.readBytes().decodeToString())).toString().toByteArray()
            } catch (e: Exception) {
                it.sendResponseHeaders(400, -1)
                return
            }
            it.responseHeaders.add("Content-Type", "application/json")
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.write(body)
        }
    }
}
