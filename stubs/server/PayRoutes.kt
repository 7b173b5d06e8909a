/*
 * Part of the stand-in game server (GameServer.kt): the game's pay services, a billing service
 * that is not rebuilt. It makes orders for a signed-in account with a payment token, lists the
 * ways to pay, makes the pay apps' order strings, a QR token, the goods list (server and CDN) and
 * serves the H5 cashier page; for the MDK platform's own pay it makes orders (Alipay's order
 * string or WeChat's H5 pay page, which opens WeChat) and checks them. Nothing is ever paid here:
 * every order check answers UNPAID and every receipt is refused, unless a test's own call
 * (setPaid) marks an order paid.
 */
package server

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object PayRoutes {
    class Order(val id: String, val token: String, val account: String, val productId: String, val amount: Int) {
        @Volatile var status = "UNPAID"
        @Volatile var payPlat: String? = null
    }

    val orders = ConcurrentHashMap<String, Order>()
    private val counter = AtomicInteger()

    /** The goods the server holds; the CDN serves the same list unfiltered. */
    val goods = JSONArray()
        .put(JSONObject().put("goods_id", "g_60").put("goods_type", "normal").put("currency", "CNY").put("price", "6.00").put("level_min", 0))
        .put(JSONObject().put("goods_id", "g_300").put("goods_type", "normal").put("currency", "CNY").put("price", "30.00").put("level_min", 0))
        .put(JSONObject().put("goods_id", "g_card").put("goods_type", "vip").put("currency", "CNY").put("price", "30.00").put("level_min", 10))
        .put(JSONObject().put("goods_id", "g_bp").put("goods_type", "bp").put("currency", "CNY").put("price", "68.00").put("level_min", 20))

    /** Set by a test: the goods server answers 503, so the SDK falls back to the CDN. */
    @JvmStatic @Volatile var goodsServerDown = false

    /** A test's own call: the order counts as paid from now on. */
    fun setPaid(orderId: String) {
        orders[orderId]?.status = "PAID"
    }

    private fun ok(data: Any) = GameServer.Response(200, JSONObject().put("retcode", 0).put("message", "OK").put("data", data).toString())
    private fun fail(code: Int, msg: String) = GameServer.Response(200, JSONObject().put("retcode", code).put("message", msg).toString())

    private fun query(request: GameServer.Request, key: String) =
        request.query.split("&").map { it.split("=", limit = 2) }.firstOrNull { it[0] == key }?.getOrNull(1)?.let { URLDecoder.decode(it, "utf-8") }

    private fun orderOf(request: GameServer.Request): Order? {
        val token = request.headers["x-rpc-payment_token"]?.let { URLDecoder.decode(it, "utf-8") } ?: return null
        return orders.values.firstOrNull { it.token == token }
    }

    private fun filter(list: String?) = list?.let { runCatching { JSONArray(it) }.getOrNull() }
        ?.let { a -> (0 until a.length()).map { a.getString(it) } }?.takeIf { it.isNotEmpty() }

    fun register() {
        GameServer.route("/combo/pay/order/create") { request ->
            val body = runCatching { JSONObject(request.text) }.getOrElse { JSONObject() }
            val account = body.optString("account_id")
            when {
                account.isEmpty() || body.optString("combo_token").isEmpty() -> fail(-100, "not logged in")
                body.optString("product_id").isEmpty() || body.optInt("amount") <= 0 -> fail(-101, "product_id and amount needed")
                else -> {
                    val id = body.optString("order_id").ifEmpty { "order_${counter.incrementAndGet()}" }
                    val order = Order(id, UUID.randomUUID().toString(), account, body.optString("product_id"), body.optInt("amount"))
                    orders[id] = order
                    ok(JSONObject().put("order_id", id).put("payment_token", order.token))
                }
            }
        }
        GameServer.route("/combo/cashier/pay_plat/list") { request ->
            if (orderOf(request) == null) fail(-1, "payment token invalid")
            else ok(JSONObject().put("pay_plats", JSONArray()
                .put(JSONObject().put("pay_plat", "ALIPAY").put("pay_type", "ALIPAY").put("name", "Alipay"))
                .put(JSONObject().put("pay_plat", "WECHAT").put("pay_type", "WECHAT").put("name", "WeChat"))))
        }
        GameServer.route("/combo/cashier/order/create") { request ->
            val order = orderOf(request)
            val payment = runCatching { JSONObject(request.text).getJSONObject("payment") }.getOrNull()
            val plat = payment?.optString("pay_plat").orEmpty()
            when {
                order == null -> fail(-1, "payment token invalid")
                plat != "ALIPAY" && plat != "WECHAT" -> fail(-2, "pay_plat not supported: $plat")
                else -> {
                    order.payPlat = plat
                    val orderNo = "pay_${order.id}"
                    val params = if (plat == "ALIPAY") "out_trade_no=$orderNo&total_amount=${order.amount}&subject=${order.productId}"
                    else JSONObject().put("appid", payment!!.optString("wechat_app_id")).put("partnerid", "stand-in")
                        .put("prepayid", orderNo).put("package", "Sign=WXPay").put("noncestr", UUID.randomUUID().toString())
                        .put("timestamp", (System.currentTimeMillis() / 1000).toString()).put("sign", "unsigned").toString()
                    ok(JSONObject().put("order_no", orderNo).put("pay_plat", plat).put("pay_type", payment!!.optString("pay_type")).put("params", params))
                }
            }
        }
        GameServer.route("/combo/cashier/order/check") { request ->
            val order = orderOf(request)
            if (order == null || order.id != query(request, "order_id")) fail(-1, "order not found")
            else ok(JSONObject().put("order_no", "pay_${order.id}").put("status", order.status))
        }
        GameServer.route("/combo/cashier/qr/token") { request ->
            val order = orderOf(request)
            val meta = runCatching {
                JSONObject(String(Base64.decode(JSONObject(request.text).getString("meta"), Base64.DEFAULT)))
            }.getOrNull()
            when {
                order == null -> fail(-1, "payment token invalid")
                meta == null || meta.optJSONArray("pay_plats")?.length() ?: 0 == 0 -> fail(-3, "meta invalid")
                else -> {
                    val token = "qr_${order.id}_${UUID.randomUUID()}"
                    ok(JSONObject().put("token", token).put("url", "${System.getProperty("combo.server")}/combo/cashier/qr/$token"))
                }
            }
        }
        GameServer.route("/combo/cashier/h5/") { _ -> GameServer.Response(200, CASHIER_PAGE, "text/html") }
        // The MDK platform's own pay: an order for the account in "who", Alipay's order string or
        // WeChat's H5 pay page; a check answers status 1 once paid, 0 (waiting) otherwise.
        GameServer.route("/mdk/pay/order/create") { request ->
            val body = runCatching { JSONObject(request.text) }.getOrElse { JSONObject() }
            val who = body.optJSONObject("who") ?: JSONObject()
            val order = body.optJSONObject("order") ?: JSONObject()
            val plat = order.optString("pay_plat")
            when {
                who.optString("account").isEmpty() || who.optString("token").isEmpty() -> fail(-210, "token invalid")
                order.optString("goods_id").isEmpty() || order.optInt("amount") <= 0 -> fail(-101, "goods_id and amount needed")
                plat != "alipay" && plat != "weixin" -> fail(-2, "pay_plat not supported: $plat")
                else -> {
                    val id = "mdk_${counter.incrementAndGet()}"
                    orders[id] = Order(id, who.getString("token"), who.getString("account"), order.getString("goods_id"), order.getInt("amount")).also { it.payPlat = plat }
                    // Like the cashier's, this Alipay order string has no app_id or signature,
                    // unlike one a real Alipay merchant server would sign.
                    val encoded = if (plat == "alipay") "out_trade_no=$id&total_amount=${order.getInt("amount")}&subject=${order.getString("goods_id")}"
                    else "${System.getProperty("combo.server")}/mdk/pay/wx/h5?order_no=$id"
                    ok(JSONObject().put("order_no", id).put("encode_order", encoded).put("notice_amount", "0").put("show_check_box", false))
                }
            }
        }
        GameServer.route("/mdk/pay/order/check") { request ->
            val body = runCatching { JSONObject(request.text) }.getOrElse { JSONObject() }
            val order = orders[body.optString("order_no")]
            if (order == null || order.token != body.optJSONObject("who")?.optString("token")) fail(-1, "order not found")
            else ok(JSONObject().put("status", if (order.status == "PAID") 1 else 0))
        }
        GameServer.route("/mdk/pay/wx/h5") { request ->
            val wechat = "weixin://wap/pay?prepayid=${query(request, "order_no")}"
            GameServer.Response(302, "<html><a href=\"$wechat\">WeChat</a></html>", "text/html", mapOf("Location" to wechat))
        }
        GameServer.route("/combo/pay/goods/list") { request ->
            val currency = query(request, "currency")
            val ids = filter(query(request, "goods_id_list"))
            val types = filter(query(request, "goods_type_list"))
            if (goodsServerDown) GameServer.Response(503, "unavailable", "text/plain")
            else if (currency.isNullOrEmpty()) fail(-1, "currency missing")
            else {
                val list = JSONArray()
                for (i in 0 until goods.length()) {
                    val item = goods.getJSONObject(i)
                    if (item.getString("currency") == currency && (ids == null || item.getString("goods_id") in ids) &&
                        (types == null || item.getString("goods_type") in types)) list.put(item)
                }
                ok(JSONObject().put("goods_list", list))
            }
        }
        GameServer.route("/combo/pay/goods/cdn") { request ->
            val currency = query(request, "currency")
            val list = JSONArray()
            for (i in 0 until goods.length()) goods.getJSONObject(i).takeIf { it.getString("currency") == currency }?.let { list.put(it) }
            ok(JSONObject().put("goods_list", list))
        }
    }

    /**
     * The H5 cashier page: it asks the server for the ways to pay with the payment token of its
     * query, makes the order for the one tapped, hands it to the SDK (startSDKPay) and, once the
     * pay app answers, reports the server's check of the order (receivePayResult) and closes.
     */
    private val CASHIER_PAGE = """<!DOCTYPE html><html><body><div id="plats"></div><script>
var q = new URLSearchParams(location.search), order = JSON.parse(q.get("order_info") || "{}"), n = 0;
function call(method, data, cb) { var name = "cb" + (n++); window[name] = cb || function () {};
  LasionCashierBridge.postMessage(JSON.stringify({method: method, data: data, callback: name})); }
function api(path, opt) { opt = opt || {}; opt.headers = {"X-Rpc-Payment_Token": encodeURIComponent(q.get("jwt")),
  "Content-Type": "application/json"}; return fetch("../../" + path, opt).then(function (r) { return r.json(); }); }
function finish() { api("order/check?order_id=" + encodeURIComponent(order.order_id)).then(function (r) {
  var paid = r.retcode == 0 && r.data.status == "PAID";
  call("receivePayResult", JSON.stringify({code: paid ? 0 : 6000, message: paid ? "paid" : "not paid"}));
  call("closeWebView"); }); }
api("pay_plat/list?not_install_pay_app=false").then(function (r) { call("showWebView");
  (r.data ? r.data.pay_plats : []).forEach(function (p) { var b = document.createElement("button");
    b.textContent = p.name; b.onclick = function () { api("order/create", {method: "POST", body: JSON.stringify(
      {payment: {pay_plat: p.pay_plat, pay_type: p.pay_type, wechat_app_id: q.get("wechat_app_id")}})}).then(function (o) {
      if (o.retcode != 0) return finish();
      call("startSDKPay", JSON.stringify({pay_plat: p.pay_plat, pay_type: p.pay_type, params: o.data.params}), finish); }); };
    document.getElementById("plats").appendChild(b); }); });
</script></body></html>"""
}
