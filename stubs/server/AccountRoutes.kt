/*
 * Part of the stand-in game server (GameServer.kt): the account server the account SDK (Porte)
 * signs in with, a plain stand-in for a sign-in service. It can't read the RSA-encrypted account,
 * password and phone number (the private key is the real server's), so it grants any non-empty
 * pair and refuses an empty one (what the SDK sends when encryption fails). Each login it grants
 * makes an account with its own tokens, which later calls must bring. An SMS code is printed
 * ("sms <code>") and checked against the action type sent with it.
 */
package server

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object AccountRoutes {
    class Account(val aid: String, val mid: String, var name: String, val mobile: String) {
        var stoken: String = UUID.randomUUID().toString()
        val gameToken: String = UUID.randomUUID().toString()
        /** The cookie tokens and ltokens issued, with their types (2, 3). */
        val webTokens = HashMap<String, Int>()
        /** The TapTap user linked to the account; whether it is in its deletion cooling-off period. */
        var tapUser: String? = null
        var reactivateTicket: String? = null
        var realname: String = ""
        var identityCode: String = ""
        var realPerson: Boolean = false

        /** Whether token was issued to this account as type (1 stoken, 2 cookie token, 3 ltoken, 4 game token). */
        fun issued(token: String?, type: Int) =
            !token.isNullOrBlank() && when (type) { 1 -> token == stoken; 4 -> token == gameToken; else -> webTokens[token] == type }
    }

    /** Every login answers this code while it is set (a test's refusal). */
    @Volatile
    var refuseLogin: Int? = null

    /** The accounts granted so far, by aid. */
    val accounts = ConcurrentHashMap<String, Account>()

    /** The makers the account box config's phone blacklist names, with the one-key lookup timeout (ms) each gets. */
    val phoneBlackList = ConcurrentHashMap<String, Long>()

    /** The console's way to name a maker (Build.MANUFACTURER) in the phone blacklist. */
    @JvmStatic
    fun setPhoneBlackList(manufacturer: String, timeout: Long) {
        phoneBlackList[manufacturer] = timeout
    }

    /** The SMS codes sent, by the action type handed out with them. */
    val smsCodes = ConcurrentHashMap<String, String>()

    private val nextAid = AtomicInteger(10000)

    private const val TOKEN_INVALID = -100
    private const val EMPTY_FIELD = -3001
    private const val WRONG_CAPTCHA = -3205

    internal fun answer(retcode: Int, message: String, data: Any? = null, headers: Map<String, String> = emptyMap()) =
        GameServer.Response(200, JSONObject().put("retcode", retcode).put("message", message).put("data", data ?: JSONObject.NULL).toString(),
            headers = headers)

    internal fun ok(data: Any?, headers: Map<String, String> = emptyMap()) = answer(0, "OK", data, headers)

    internal fun invalid() = answer(TOKEN_INVALID, "token invalid")

    private fun userInfo(a: Account) = JSONObject().put("aid", a.aid).put("mid", a.mid).put("account_name", a.name)
        .put("mobile", a.mobile).put("email", "").put("is_email_verify", 0).put("realname", a.realname).put("identity_code", a.identityCode)
        .put("links", JSONArray().apply { a.tapUser?.let { put(JSONObject().put("thirdparty", "tp").put("nickname", it)) } })

    internal fun loginData(a: Account) = JSONObject()
        .put("token", JSONObject().put("token", a.stoken).put("token_type", 1))
        .put("user_info", userInfo(a))
        .put("login_ticket", UUID.randomUUID().toString())
        .put("need_realperson", false)
        .apply {
            a.reactivateTicket?.let {
                put("reactivate_info", JSONObject().put("required", true).put("deleting_biz_account", false).put("ticket", it))
            }
        }

    internal fun newAccount(name: String, mobile: String): Account {
        val aid = nextAid.incrementAndGet().toString()
        return Account(aid, "m$aid", name, mobile).also { accounts[aid] = it }
    }

    /** A granted login of account (a new one of name and mobile when null), unless a check stands before it. */
    internal fun grant(name: String, mobile: String, request: GameServer.Request? = null, account: Account? = null): GameServer.Response {
        refuseLogin?.let { return answer(it, "login refused") }
        AccountFlowRoutes.challenge(request, name, mobile, account)?.let { return it }
        val granted = account ?: newAccount(name, mobile)
        if (AccountFlowRoutes.coolingOff) {
            AccountFlowRoutes.coolingOff = false
            granted.reactivateTicket = UUID.randomUUID().toString()
        }
        return ok(loginData(granted))
    }

    internal fun byToken(mid: String?, token: String?) =
        accounts.values.firstOrNull { it.mid == mid && it.stoken == token && token.isNotBlank() }

    private fun String?.isNotBlank() = !isNullOrBlank()

    internal fun cookies(request: GameServer.Request): Map<String, String> =
        (request.headers["cookie"] ?: "").split(";").map { it.trim().split("=", limit = 2) }
            .filter { it.size == 2 }.associate { it[0] to it[1] }

    internal fun query(request: GameServer.Request, key: String) =
        request.query.split("&").map { it.split("=", limit = 2) }.firstOrNull { it[0] == key }?.getOrNull(1)

    private fun bodyToken(body: JSONObject, key: String = "token") = byToken(body.optString("mid"), body.optJSONObject(key)?.optString("token"))

    fun register() {
        GameServer.route("/porte/") { request ->
            val body = runCatching { JSONObject(request.text) }.getOrDefault(JSONObject())
            val path = request.path.substringAfter("/porte/")
            when (path) {
                "login/password" -> {
                    val account = body.optString("account")
                    if (account.isEmpty() || body.optString("password").isEmpty()) answer(EMPTY_FIELD, "account or password empty")
                    else grant("user${nextAid.get() + 1}", "", request)
                }
                "login/captcha/send" -> {
                    if (body.optString("mobile").isEmpty() || body.optString("area_code").isEmpty()) {
                        answer(EMPTY_FIELD, "mobile empty")
                    } else {
                        val actionType = UUID.randomUUID().toString()
                        val code = (100000 + (Math.random() * 900000).toInt()).toString()
                        smsCodes[actionType] = code
                        GameServer.requests.add("sms $code")
                        ok(JSONObject().put("action_type", actionType).put("is_new", true).put("count", 60))
                    }
                }
                "login/captcha" -> {
                    val expected = smsCodes[body.optString("action_type")]
                    when {
                        body.optString("mobile").isEmpty() -> answer(EMPTY_FIELD, "mobile empty")
                        expected == null || expected != body.optString("captcha") -> answer(WRONG_CAPTCHA, "wrong sms code")
                        else -> {
                            smsCodes.remove(body.optString("action_type"))
                            grant("", "1**********", request)
                        }
                    }
                }
                "login/verify" -> bodyToken(body)?.let {
                    ok(JSONObject().put("user_info", userInfo(it)).put("need_realperson", false))
                } ?: invalid()
                "user/info" -> bodyToken(body)?.let {
                    ok(JSONObject().put("user_info", userInfo(it)).put("need_realperson", false))
                } ?: invalid()
                "logout" -> bodyToken(body)?.let {
                    it.stoken = ""
                    it.webTokens.clear()
                    ok(JSONObject())
                } ?: invalid()
                "ticket/action" -> bodyToken(body)?.let {
                    ok(JSONObject().put("ticket", UUID.randomUUID().toString()).put("action_type", body.optString("action_type")))
                } ?: invalid()
                "token/exchange" -> (body.optJSONObject("src_token") ?: JSONObject()).let { src ->
                    accounts.values.firstOrNull { it.mid == body.optString("mid") && it.issued(src.optString("token"), src.optInt("token_type", 1)) }
                }?.let {
                    val type = body.optInt("dst_token_type")
                    val token = UUID.randomUUID().toString().also { t -> it.webTokens[t] = type }
                    ok(JSONObject().put("mid", it.mid).put("aid", it.aid)
                        .put("token", JSONObject().put("token", token).put("token_type", type))
                        .put("expire_time", if (type == 3) 31536000 else 172800))
                } ?: invalid()
                "token/cookie_token", "token/ltoken" -> {
                    val c = cookies(request)
                    byToken(c["mid"], c["stoken"])?.let {
                        val cookie = path == "token/cookie_token"
                        val token = UUID.randomUUID().toString().also { t -> it.webTokens[t] = if (cookie) 2 else 3 }
                        val name = if (cookie) "cookie_token" else "ltoken"
                        ok(JSONObject().put("account_id", it.aid).put(name, token),
                            mapOf("Set-Cookie" to "$name=$token; Max-Age=${if (cookie) 86400 else 15768000}; Path=/"))
                    } ?: invalid()
                }
                "account/by_cookie_token", "account/by_ltoken" -> {
                    // the account the cookie names (and its mid where a V2 cookie has one), with a token issued to it
                    // of the type the cookie's name gives
                    val c = cookies(request)
                    val cookieToken = c["cookie_token"] ?: c["cookie_token_v2"]
                    val token = cookieToken ?: c["ltoken"] ?: c["ltoken_v2"]
                    val aid = if (cookieToken != null) c["account_id"] ?: c["account_id_v2"] else c["ltuid"] ?: c["ltuid_v2"]
                    val mid = if (cookieToken != null) c["account_mid_v2"] else c["ltmid_v2"]
                    accounts[aid ?: ""]?.takeIf { (mid.isNullOrEmpty() || it.mid == mid) && it.issued(token, if (cookieToken != null) 2 else 3) }
                        ?.let { ok(JSONObject().put("user_info", userInfo(it))) } ?: invalid()
                }
                "cross/token" -> {
                    val c = cookies(request)
                    byToken(c["mid"], c["stoken"])?.let {
                        ok(JSONObject().put("url", body.optString("dest") + "?cross_token=" + UUID.randomUUID()))
                    } ?: invalid()
                }
                "cross/token_by_game_token" -> {
                    val account = accounts[body.optString("account_id")]
                    if (account != null && listOf(1, 4).any { account.issued(body.optString("game_token"), it) }) {
                        ok(JSONObject().put("url", body.optString("dest") + "?cross_token=" + UUID.randomUUID()))
                    } else invalid()
                }
                "token/by_game_token" -> {
                    val account = accounts[body.optString("account_id")]
                    if (account != null && account.gameToken == body.optString("game_token")) {
                        ok(JSONObject().put("token", JSONObject().put("token", account.stoken).put("token_type", 1))
                            .put("user_info", userInfo(account)))
                    } else invalid()
                }
                "token/by_stoken" -> cookies(request).let { c -> accounts[c["stuid"] ?: ""]?.takeIf { c["stoken"].isNotBlank() && it.stoken == c["stoken"] } }
                    ?.let { ok(JSONObject().put("token", JSONObject().put("token", it.stoken).put("token_type", 1)).put("user_info", userInfo(it))) }
                    ?: invalid()
                "config/switch" -> if (query(request, "app_id").isNullOrEmpty()) answer(EMPTY_FIELD, "app_id missing")
                    else ok(JSONObject().put("configs", JSONArray().put(JSONObject().put("min_version", "0")
                        .put("config", JSONObject().put("pwd_login", true).put("sms_login", true)))))
                "box/config" -> if (query(request, "app_id").isNullOrEmpty()) GameServer.Response(400, "{}")
                    else GameServer.Response(200, JSONObject()
                        .put("phone_black_list", JSONObject().put("disabledManufacturer",
                            JSONArray(phoneBlackList.map { (maker, timeout) -> JSONObject().put("manufacturer", maker).put("timeout", timeout) })))
                        .put("scan_game_bizs", JSONArray().put(query(request, "client_type") ?: "")).toString())
                else -> AccountFlowRoutes.answer(path, request, body) ?: answer(-1, "no endpoint $path")
            }
        }
    }
}
