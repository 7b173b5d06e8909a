/*
 * Part of the stand-in game server (GameServer.kt): the SDK's fonts, their list with address and
 * MD5 (GET /combo/font/list?app_id=) and each font file. It serves the fonts the checkout ships
 * (src/main/assets/sdk/font) and those a test adds.
 */
package server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

object FontRoutes {
    /** The fonts served, by file name. */
    val fonts = ConcurrentHashMap<String, ByteArray>()

    /** The console sets it at its start from `-Dserver.font.ja.ttf=<path of a font file>` (no such file: the font goes). */
    @JvmStatic
    fun setFont(name: String, path: String) {
        File(path).takeIf { it.isFile }?.let { fonts[name] = it.readBytes() } ?: fonts.remove(name)
    }

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    fun register() {
        File("src/main/assets/sdk/font").listFiles()?.forEach { fonts[it.name] = it.readBytes() }
        GameServer.route("/combo/font/list") { request ->
            if (!request.query.split("&").any { it.startsWith("app_id=") && it.length > 7 }) {
                return@route GameServer.Response(200, """{"retcode":-1,"message":"app_id missing"}""")
            }
            val list = JSONArray(fonts.entries.sortedBy { it.key }.map { (name, bytes) ->
                JSONObject().put("name", name).put("md5", md5(bytes)).put("url", "http://${request.headers["host"]}/combo/font/file/$name")
            })
            GameServer.Response(200, JSONObject().put("retcode", 0).put("message", "OK").put("data", JSONObject().put("fonts", list)).toString())
        }
        GameServer.route("/combo/font/file/") { request ->
            val font = fonts[request.path.removePrefix("/combo/font/file/")]
            if (font == null) GameServer.Response(404, "no such font") else GameServer.Response(200, font, "font/ttf")
        }
    }
}
