/*
 * Part of the stand-in game server (GameServer.kt): what the native stand-ins talk to. /sophon/files/<name>
 * serves the file of that name from target/server-files (put one there to download it) and stores
 * what is PUT or POSTed there; /telemetry takes reports and answers with their type and size.
 */
package server

import org.json.JSONObject
import java.io.File

object NativeRoutes {
    val files = File("target/server-files")

    fun register() {
        GameServer.route("/sophon/files/") { req ->
            val file = File(files, req.path.removePrefix("/sophon/files/"))
            when (req.method) {
                "GET" -> if (file.isFile) GameServer.Response(200, file.readBytes(), "application/octet-stream")
                else GameServer.Response(404, "")
                "PUT", "POST" -> {
                    file.parentFile.mkdirs()
                    file.writeBytes(req.body)
                    GameServer.Response(200, JSONObject().put("retcode", 0).put("size", req.body.size).toString())
                }
                else -> GameServer.Response(405, "")
            }
        }
        GameServer.route("/telemetry") { req ->
            GameServer.Response(200, JSONObject().put("retcode", 0).put("type", req.headers["x-report-type"] ?: "")
                .put("size", req.body.size).toString())
        }
    }
}
