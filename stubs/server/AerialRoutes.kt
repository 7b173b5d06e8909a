/*
 * Part of the stand-in game server (GameServer.kt): the attribution SDK's upload config and its
 * data upload.
 */
package server

import org.json.JSONArray
import org.json.JSONObject

object AerialRoutes {
    /** The upload config handed out; tests may change it. */
    var enabled = true
    var blackList = JSONArray()
    var allowedFields = listOf("pkgname", "ua", "android_id", "resolution", "network_type", "oaid", "carrier")
    var interval = 1

    /** The data uploads received, in order. */
    val uploads = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()

    fun register() {
        GameServer.route("/adsdk/config") { request ->
            val appId = request.query.split("&").map { it.split("=", limit = 2) }.firstOrNull { it[0] == "app_id" }?.getOrNull(1)
            if (appId.isNullOrEmpty()) GameServer.Response(400, """{"code":-1,"message":"app_id missing"}""")
            else GameServer.Response(200, JSONObject().put("code", 0).put("message", "ok").put("data", JSONObject()
                .put("enabled", enabled).put("black_list", blackList.toString()).put("interval", interval)
                .put("params", JSONObject().put("allowed_fields", JSONArray(allowedFields)).toString())).toString())
        }
        GameServer.route("/adsdk/dataUpload") { request ->
            val body = runCatching { JSONObject(request.text) }.getOrNull()
            if (body == null || body.optString("app_id").isEmpty() || !body.has("params")) {
                GameServer.Response(400, """{"code":-1,"message":"not a report"}""")
            } else {
                uploads.add(body)
                GameServer.Response(200, """{"code":0,"message":"ok","data":{"report_id":"${body.optString("report_id")}"}}""")
            }
        }
    }
}
