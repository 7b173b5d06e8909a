/*
 * Part of the stand-in game server (GameServer.kt): the APM service, taking event batches
 * (a JSON array of reports, each with eventName and uploadContent) and attachment file chunks.
 */
package server

import org.json.JSONArray

object ApmRoutes {
    private fun query(request: GameServer.Request, key: String) =
        request.query.split("&").map { it.split("=", limit = 2) }.firstOrNull { it[0] == key }?.getOrNull(1)

    fun register() {
        GameServer.route("/apm/dataUpload") { request ->
            val events = runCatching { JSONArray(request.text) }.getOrNull()
            val valid = events != null && events.length() > 0 &&
                (0 until events.length()).all { events.optJSONObject(it)?.let { e -> e.has("eventName") && e.has("uploadContent") } == true }
            if (valid) GameServer.Response(200, """{"retcode":0,"message":"OK","data":{"accepted":${events!!.length()}}}""")
            else GameServer.Response(400, """{"retcode":-1,"message":"not an event batch"}""")
        }
        GameServer.route("/apm/fileUpload") { request ->
            val chunk = query(request, "chunk")?.toIntOrNull()
            val chunks = query(request, "chunks")?.toIntOrNull()
            if (query(request, "msg_id").isNullOrEmpty() || chunk == null || chunks == null || chunk !in 0 until chunks)
                GameServer.Response(400, """{"retcode":-1,"message":"msg_id, chunk and chunks wanted"}""")
            else GameServer.Response(200, """{"retcode":0,"message":"OK","data":{"chunk":$chunk,"size":${request.body.size}}}""")
        }
    }
}
