/*
 * Part of the stand-in game server (GameServer.kt): the user agreement's version compare and the Korea
 * access-permissions list.
 */
package server

import org.json.JSONArray
import org.json.JSONObject

object UaRoutes {
    /** The current agreement version ("major.minimum") per "<app_id>_<language>"; others are at 1.0. Tests may change it. */
    val versions = HashMap<String, String>()

    /** How long the compare waits before it answers, in ms (a slow server); `call server.UaRoutes setDelayMs 3000`. */
    @JvmStatic
    @Volatile
    var delayMs = 0L

    /** The permissions the game asks for: type 1 required, 0 optional. */
    private val permissions = listOf(
        Triple(1, "Storage", "Saves game resources and settings."),
        Triple(0, "Notifications", "Sends game news and event reminders."),
        Triple(0, "Microphone", "Used for voice chat.")
    )

    fun register() {
        GameServer.route("/combo/ua/compare") { request ->
            Thread.sleep(delayMs)
            val asked = runCatching { JSONObject(request.text) }.getOrNull()
            if (asked == null || !asked.has("app_id") || !asked.has("major")) {
                return@route GameServer.Response(200, """{"retcode":-1,"message":"app_id and major required"}""")
            }
            val language = asked.optString("language")
            val current = (versions["${asked.getString("app_id")}_$language"] ?: "1.0").split(".").map { it.toInt() }
            val modified = current[0] != asked.optInt("major") || current[1] != asked.optInt("minimum")
            val agreement = JSONObject().put("major", current[0]).put("minimum", current[1]).put("language", language)
            GameServer.Response(200, JSONObject().put("retcode", 0).put("message", "OK")
                .put("data", JSONObject().put("modified", modified).put("user_agreement", agreement)).toString())
        }
        GameServer.route("/combo/ua/kr/permissions") { _ ->
            val groups = listOf(1, 0).map { type ->
                JSONObject().put("type", type).put("permissions", JSONArray(permissions.filter { it.first == type }.map {
                    JSONObject().put("title", it.second).put("desc", it.third).put("icon", "")
                }))
            }
            GameServer.Response(200, JSONObject().put("retcode", 0).put("message", "OK").put("data", JSONArray(groups)).toString())
        }
    }
}
