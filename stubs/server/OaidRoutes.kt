/*
 * Part of the stand-in game server (GameServer.kt): the OAID certificate of a game biz, its
 * address and MD5 (GET /combo/oaid/cert?game_biz=) and the certificate itself.
 */
package server

import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64

object OaidRoutes {
    /** The PEM certificate issued for a game biz (the same each time). */
    fun cert(gameBiz: String): String {
        val body = Base64.getMimeEncoder(64, "\n".toByteArray())
            .encodeToString(MessageDigest.getInstance("SHA-512").digest("oaid-cert/$gameBiz".toByteArray()))
        return "-----BEGIN CERTIFICATE-----\n$body\n-----END CERTIFICATE-----\n"
    }

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    fun register() {
        GameServer.route("/combo/oaid/cert") { request ->
            val gameBiz = request.query.split("&").map { it.split("=", limit = 2) }.firstOrNull { it[0] == "game_biz" }?.getOrNull(1)
            if (gameBiz.isNullOrEmpty()) GameServer.Response(200, """{"retcode":-1,"message":"game_biz missing"}""")
            else GameServer.Response(200, JSONObject().put("retcode", 0).put("message", "OK").put("data", JSONObject()
                .put("url", "http://${request.headers["host"]}/combo/oaid/file/$gameBiz.pem").put("md5", md5(cert(gameBiz)))).toString())
        }
        GameServer.route("/combo/oaid/file/") { request ->
            val gameBiz = request.path.removePrefix("/combo/oaid/file/").removeSuffix(".pem")
            GameServer.Response(200, cert(gameBiz), "application/x-pem-file")
        }
    }
}
