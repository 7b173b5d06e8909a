/*
 * Part of the stand-in game server (GameServer.kt): the web pages the game opens in its web views
 * and the inner-open configs of the web-view module.
 */
package server

import org.json.JSONObject

object WebRoutes {
    /** The inner-open configs by name (ab_test, block_device, memory_limit); tests may set them. */
    val configs = LinkedHashMap<String, JSONObject>()

    /** The console's way: `call server.WebRoutes setConfig ab_test {"activity_ids":["a1"]}`. */
    @JvmStatic
    fun setConfig(name: String, json: String) {
        configs[name] = JSONObject(json)
    }

    private fun query(request: GameServer.Request, key: String) =
        request.query.split("&").map { it.split("=", limit = 2) }.firstOrNull { it[0] == key }?.getOrNull(1)

    fun register() {
        // A page named by its path; its buttons call the SDK's bridges and show the answers.
        GameServer.route("/web/page/") { request ->
            val title = request.path.removePrefix("/web/page/").ifEmpty { "page" }
            GameServer.Response(200, """<!DOCTYPE html><html><head><title>$title</title></head><body>
<h1>$title</h1><pre id="out"></pre>
<script>
function show(answer) { document.getElementById('out').textContent += JSON.stringify(answer) + '\n'; }
function call(type) { window.ComboJSInterface.postMessage(JSON.stringify({type: type, data: {}, callback: 'show'})); }
</script>
<button onclick="call('getMemory')">getMemory</button>
<button onclick="call('getGameVolume')">getGameVolume</button>
</body></html>""", "text/html")
        }
        GameServer.route("/combo/webview/inner_open/config") { request ->
            val data = configs[query(request, "name")]
            if (data == null || query(request, "game_biz").isNullOrEmpty()) GameServer.Response(200, """{"retcode":-1,"message":"no such config"}""")
            else GameServer.Response(200, JSONObject().put("retcode", 0).put("message", "OK").put("data", data).toString())
        }
    }
}
