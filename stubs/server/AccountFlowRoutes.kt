/*
 * Part of the stand-in account server (AccountRoutes.kt, a sign-in service): the checks a login may
 * meet and the flows beside the login. A test or the console may set [nextCheck] ("verify": risk
 * verification through header x-rpc-verify, passed with the GeeTest stand-in or the identity page;
 * "aigis": a GeeTest challenge in header x-rpc-aigis, answered in the repeated request's header)
 * and [coolingOff] (the next account granted is in its deletion cooling-off period). It also
 * answers the QR login (fetch and query for the device showing the code, scan / confirm / cancel
 * for the logged game, the V1 code's panda hop), TapTap login and its phone binding, the
 * community-app auth tickets, DouYin phone login, real-name info and the real-name form (a ticket
 * for the logged account, its check (-276 once it is used or unknown), then the name and ID number
 * sent with it, stored on the account; an empty one is refused with -3001), reactivation and the
 * account web pages (web/..., whose forms post to web/.../submit).
 */
package server

import android.util.Base64
import com.geetest.captcha.GTCaptcha4Client
import com.landaren.combo.config.ConfigCenter
import com.taptap.sdk.login.TapTapLogin
import org.json.JSONObject
import vendor.douyin.DouYinAuthSdk
import vendor.onekey.CarrierAuthSdk
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object AccountFlowRoutes {
    @JvmStatic
    @Volatile
    var nextCheck: String? = null

    @JvmStatic
    @Volatile
    var coolingOff = false

    /** A test's or the console's: this many real-name ticket checks answer -276 (expired) before the tickets count. */
    @JvmStatic
    @Volatile
    var expiringTickets = 0

    /** The apps that may ask for a community-app authorisation, by authorize key. */
    val authApps = ConcurrentHashMap(mapOf("community-key" to "Community"))

    private class Risk(val name: String, val mobile: String, val account: AccountRoutes.Account?, val ticket: String) {
        var passed = false
    }

    private val risks = ConcurrentHashMap<String, Risk>()
    private val aigis = ConcurrentHashMap<String, String>()
    private val qrCodes = ConcurrentHashMap<String, JSONObject>()
    private val tapTickets = ConcurrentHashMap<String, String>()
    private val tapBound = ConcurrentHashMap<String, AccountRoutes.Account>()
    private val authTickets = ConcurrentHashMap<String, AccountRoutes.Account>()
    private val realNameTickets = ConcurrentHashMap<String, AccountRoutes.Account>()

    private fun id() = UUID.randomUUID().toString()

    private fun answer(code: Int, message: String) = AccountRoutes.answer(code, message)

    private fun ok(data: Any? = JSONObject()) = AccountRoutes.ok(data)

    private fun maskId(number: String?) = number?.let { it.take(1) + "*".repeat(maxOf(it.length - 2, 0)) + it.drop(1).takeLast(1) } ?: ""

    private fun mask(phone: String) = if (phone.length > 7) phone.take(3) + "****" + phone.takeLast(4) else phone

    /** The check standing before a login, or null when it may be granted. */
    internal fun challenge(request: GameServer.Request?, name: String, mobile: String, account: AccountRoutes.Account?): GameServer.Response? {
        request?.headers?.get("x-rpc-aigis")?.takeIf { it.isNotEmpty() }?.let { header ->
            val session = header.substringBefore(";")
            val result = runCatching { String(Base64.decode(header.substringAfter(";"), Base64.NO_WRAP)) }.getOrDefault("")
            val captchaId = aigis.remove(session)
            return if (captchaId != null && GTCaptcha4Client.validate(captchaId, result)) null else answer(-3102, "captcha check failed")
        }
        return when (nextCheck.also { nextCheck = null }) {
            "verify" -> {
                val actionTicket = id()
                val ticket = id()
                risks[actionTicket] = Risk(name, mobile, account, ticket)
                val verify = JSONObject().put("verify_type", "geetest").put("ticket", ticket)
                    .put("risk_actions", org.json.JSONArray().put(JSONObject().put("verify_type", "geetest").put("ticket", ticket).put("risk_text", "Verify"))
                        .put(JSONObject().put("verify_type", "authentication").put("ticket", ticket).put("risk_text", "Verify on the web")))
                GameServer.Response(200, JSONObject().put("retcode", -3235).put("message", "Please verify it is you").put("data", JSONObject.NULL).toString(),
                    headers = mapOf("x-rpc-verify" to JSONObject().put("verify_str", verify.toString()).put("action_ticket", actionTicket).toString()))
            }
            "aigis" -> {
                val session = id()
                aigis[session] = "aigis-$session"
                GameServer.Response(200, JSONObject().put("retcode", -3101).put("message", "captcha needed").put("data", JSONObject.NULL).toString(),
                    headers = mapOf("x-rpc-aigis" to JSONObject().put("session_id", session).put("mmt_type", 1)
                        .put("data", JSONObject().put("captcha_id", "aigis-$session").toString()).toString()))
            }
            else -> null
        }
    }

    private fun riskOf(ticket: String) = risks.values.firstOrNull { it.ticket == ticket }

    private fun logged(request: GameServer.Request) = AccountRoutes.cookies(request).let { AccountRoutes.byToken(it["mid"], it["stoken"]) }

    private fun tapUser(body: JSONObject): String? {
        val clientId = ConfigCenter.shipped.getJSONObject("sdk").optString("taptap_client_id")
        return if (body.optString("thirdparty_type") == "tp") TapTapLogin.userOf(clientId, body.optString("token")) else null
    }

    private fun page(title: String, request: GameServer.Request, submit: String?): GameServer.Response {
        val form = submit?.let { "<form method='post' action='/porte/web/$it?${request.query}'><input name='value'><button>Submit</button></form>" } ?: ""
        return GameServer.Response(200, "<html><body><h1>$title</h1>$form</body></html>".toByteArray(), "text/html")
    }

    fun register() {
        GameServer.route("/combo/panda/qrcode/scan") { request ->
            val body = runCatching { JSONObject(request.text) }.getOrDefault(JSONObject())
            val code = qrCodes[body.optString("ticket")]
            if (code == null || body.optInt("app_id") == 0) answer(-3501, "qr code expired")
            else ok(JSONObject().put("passport_qr_url", code.getString("url")))
        }
    }

    internal fun answer(path: String, request: GameServer.Request, body: JSONObject): GameServer.Response? = when (path) {
        "login/flash" -> CarrierAuthSdk.phoneOf(body.optString("flash_token"))?.let { AccountRoutes.grant("", mask(it), request) }
            ?: answer(-3601, "flash token invalid")
        "reactivate" -> AccountRoutes.accounts.values.firstOrNull { it.reactivateTicket != null && it.reactivateTicket == body.optString("action_ticket") }
            ?.let { it.reactivateTicket = null; ok(AccountRoutes.loginData(it)) } ?: answer(-3701, "reactivation ticket invalid")
        "risk/mark" -> if (risks[body.optString("risk_ticket")]?.ticket == body.optString("action_ticket")) ok() else answer(-3236, "risk ticket invalid")
        "risk/captcha/create" -> riskOf(body.optString("ticket"))?.let { ok(JSONObject().put("captcha_id", "risk-${it.ticket}")) }
            ?: answer(-3236, "risk ticket invalid")
        "risk/captcha/check" -> riskOf(body.optString("ticket"))
            ?.takeIf { GTCaptcha4Client.validate("risk-${it.ticket}", body.optString("check_data")) }
            ?.let { it.passed = true; ok() } ?: answer(-3102, "captcha check failed")
        "risk/check" -> risks[body.optString("action_ticket")]?.takeIf { it.passed }?.let {
            risks.remove(body.optString("action_ticket"))
            AccountRoutes.grant(it.name, it.mobile, null, it.account)
        } ?: answer(-3237, "not verified")
        "web/risk/verify/submit" -> riskOf(AccountRoutes.query(request, "ticket") ?: "")?.let { it.passed = true; ok() } ?: answer(-3236, "risk ticket invalid")
        "qr/fetch" -> {
            val ticket = id()
            val v2 = "https://user.landaren.com/qr/mobile.html?tk=$ticket&token_types=4#/login/qr"
            qrCodes[ticket] = JSONObject().put("stat", "Init").put("url", v2).put("device", body.optString("device"))
            ok(JSONObject().put("url", if (body.optBoolean("v1")) "https://user.landaren.com/qr/qr_code_in_game.html?app_id=${body.optString("app_id", "1")}&ticket=$ticket" else v2)
                .put("ticket", ticket))
        }
        "qr/query" -> qrCodes[body.optString("ticket")]?.let { ok(JSONObject().put("stat", it.getString("stat")).put("payload", it.opt("payload"))) }
            ?: answer(-3501, "qr code expired")
        "qr/scan", "qr/confirm", "qr/cancel" -> {
            val account = logged(request)
            val code = qrCodes[body.optString("ticket")]
            val expected = if (path == "qr/scan") "Init" else "Scanned"
            when {
                account == null -> AccountRoutes.invalid()
                code == null || code.getString("stat") != expected -> answer(-3501, "qr code expired")
                path == "qr/scan" -> {
                    code.put("stat", "Scanned")
                    ok(JSONObject().put("client_type", 2).put("app_name", "planet").put("device_name", code.optString("device")))
                }
                path == "qr/confirm" -> {
                    code.put("stat", "Confirmed").put("payload", JSONObject().put("aid", account.aid).put("game_token", account.gameToken)
                        .put("ext", body.optString("ext")))
                    ok()
                }
                else -> ok().also { code.put("stat", "Cancelled") }
            }
        }
        "thirdparty/login" -> tapUser(body)?.let { user ->
            AccountRoutes.accounts.values.firstOrNull { it.tapUser == user }?.let { AccountRoutes.grant("", it.mobile, request, it) }
                ?: answer(-3304, "TapTap account has no phone bound")
        } ?: answer(-3303, "TapTap token invalid")
        "thirdparty/bind_mobile_ticket" -> tapUser(body)?.let { user -> ok(JSONObject().put("action_ticket", id().also { tapTickets[it] = user })) }
            ?: answer(-3303, "TapTap token invalid")
        "web/tap/bind-mobile/submit" -> {
            val ticket = AccountRoutes.query(request, "action_ticket") ?: ""
            val mobile = java.net.URLDecoder.decode(request.text.substringAfter("value=", ""), "UTF-8")
            val user = tapTickets[ticket]
            if (user == null || mobile.length < 7) answer(-3001, "ticket or phone invalid")
            else ok().also { tapBound[ticket] = AccountRoutes.newAccount("", mask(mobile)).apply { tapUser = user } }
        }
        "thirdparty/login_by_ticket" -> tapBound.remove(body.optString("action_ticket"))?.let {
            tapTickets.remove(body.optString("action_ticket"))
            AccountRoutes.grant("", it.mobile, request, it)
        } ?: answer(-3305, "no phone bound with this ticket")
        "auth/config" -> authApps[AccountRoutes.query(request, "authorize_key") ?: ""]?.let {
            ok(JSONObject().put("app_id", "2").put("app_display_name", it).put("app_icon", ""))
        } ?: answer(-3401, "authorize key unknown")
        "auth/ticket" -> {
            val account = logged(request)
            when {
                account == null -> AccountRoutes.invalid()
                !authApps.containsKey(body.optString("authorize_key")) || body.optString("package_name").isEmpty() || body.optString("signature").isEmpty() ->
                    answer(-3401, "app not authorised")
                else -> ok(JSONObject().put("ticket", id().also { authTickets[it] = account }))
            }
        }
        "auth/login" -> authTickets.remove(body.optString("ticket"))?.let { AccountRoutes.grant("", it.mobile, request, it) }
            ?: answer(-3402, "auth ticket invalid")
        "douyin/prelogin" -> DouYinAuthSdk.peek(body.optString("token"))?.let { ok(JSONObject().put("mobile", mask(it))) }
            ?: answer(-3601, "douyin token invalid")
        "douyin/login" -> DouYinAuthSdk.phoneOf(body.optString("token"))?.let { AccountRoutes.grant("", mask(it), request) }
            ?: answer(-3601, "douyin token invalid")
        "douyin/cloud/game_code" -> body.optString("code").takeIf { it.isNotEmpty() }?.let {
            ok(JSONObject().put("game_code", "gc-" + it.hashCode().toUInt()).put("open_id", "o-" + it.reversed().hashCode().toUInt())
                .put("douyin_open_id", "d-" + it.hashCode().toUInt()))
        } ?: answer(-3001, "code empty")
        "realperson/info" -> logged(request)?.let {
            ok(JSONObject().put("realname", it.realname.take(1).padEnd(it.realname.length, '*')).put("identity_code", maskId(it.identityCode))
                .put("is_realname", it.realname.isNotEmpty()).put("is_realperson", it.realPerson))
        } ?: AccountRoutes.invalid()
        "realname/ticket" -> logged(request)?.let { ok(JSONObject().put("ticket", id().also { t -> realNameTickets[t] = it })) } ?: AccountRoutes.invalid()
        "realname/ticket/check" -> {
            val ticket = body.optString("ticket")
            when {
                expiringTickets > 0 -> answer(-276, "ticket expired").also { expiringTickets--; realNameTickets.remove(ticket) }
                realNameTickets[ticket]?.let { it == logged(request) } == true -> ok()
                else -> answer(-276, "ticket expired")
            }
        }
        "realname/modify" -> {
            val account = realNameTickets[body.optString("ticket")]?.takeIf { it == logged(request) }
            val name = body.optString("realname").trim()
            val number = body.optString("identity_card").trim()
            when {
                account == null -> answer(-276, "ticket expired")
                name.isEmpty() || number.isEmpty() -> answer(-3001, "name and ID number needed")
                else -> {
                    realNameTickets.remove(body.optString("ticket"))
                    account.realname = name
                    account.identityCode = number
                    ok(JSONObject().put("realName", name.take(1).padEnd(name.length, '*')).put("identityCard", maskId(number)))
                }
            }
        }
        else -> when {
            path == "web/risk/verify" -> page("Verify it is you", request, "risk/verify/submit")
            path == "web/tap/bind-mobile" -> page("Bind a phone", request, "tap/bind-mobile/submit")
            path.startsWith("web/") -> page(path.substringAfter("web/"), request, null)
            else -> null
        }
    }
}
