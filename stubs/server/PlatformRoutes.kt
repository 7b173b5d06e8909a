/*
 * Part of the stand-in game server (GameServer.kt): the channel's receipt verify of the login
 * channel (url id channelCashierVerify). Like every billing stand-in it answers "not paid" unless a
 * test marks the receipt paid.
 */
package server

import com.landaRen.support.utils.Tools
import com.landaren.combo.info.SDKInfo
import org.json.JSONArray
import org.json.JSONObject

object PlatformRoutes {
    /** Receipts a test has marked paid (receipt -> transaction id). */
    val paidReceipts = HashMap<String, String>()

    private fun answer(code: Int, message: String, data: JSONObject? = null) =
        GameServer.Response(200, JSONObject().put("retcode", code).put("message", message).putOpt("data", data).toString())

    fun register() {
        GameServer.route("/combo/pay/channel/verify") { request ->
            val body = runCatching { JSONObject(request.text) }.getOrNull() ?: return@route answer(-1, "not json")
            val signed = body.keys().asSequence().filter { it != "sign" && it != "pay_plat" }.associateWith { body.get(it) }
            when {
                request.headers["platform"] != "true" -> answer(-101, "not a platform request")
                Tools.sign(signed, SDKInfo.getEnvInfo().appKey) != body.optString("sign") -> answer(-102, "sign error")
                body.optString("receipt") !in paidReceipts -> answer(-103, "receipt not paid")
                else -> answer(0, "OK", JSONObject().put("txids", JSONArray().put(paidReceipts[body.optString("receipt")])))
            }
        }
    }
}
