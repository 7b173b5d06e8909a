/*
 * Part of the stand-in game server (GameServer.kt): the SDK's box config and its log service.
 */
package server

import org.json.JSONObject

object ConfigRoutes {
    /** The box config values the stand-in hands out; tests may change them. */
    val values = LinkedHashMap<String, Any>()

    /** The console sets it at its start from `-Dserver.config.launch_user_agreement_timeout=4` (a JSON value or a word). */
    @JvmStatic
    fun setValue(key: String, value: String) {
        values[key] = org.json.JSONTokener(value).nextValue()
    }

    private fun query(request: GameServer.Request, key: String) =
        request.query.split("&").map { it.split("=", limit = 2) }.firstOrNull { it[0] == key }?.getOrNull(1)

    fun register() {
        GameServer.route("/combo/box/api/config") { request ->
            val gameBiz = query(request, "game_biz")
            if (gameBiz.isNullOrEmpty()) GameServer.Response(200, """{"retcode":-1,"message":"game_biz missing"}""")
            else GameServer.Response(200, JSONObject().put("retcode", 0).put("message", "OK")
                .put("data", JSONObject().put("vals", JSONObject(values as Map<*, *>).put("game_biz", gameBiz))).toString())
        }
        GameServer.route("/combo/log/report") { request ->
            val ok = runCatching { JSONObject(request.text).has("log_type") }.getOrDefault(false)
            if (ok) GameServer.Response(200, """{"retcode":0,"message":"OK"}""")
            else GameServer.Response(400, """{"retcode":-1,"message":"not a log entry"}""")
        }
    }
}
