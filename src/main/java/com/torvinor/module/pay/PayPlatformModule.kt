/*
 * Takes a game payment in two steps. pay posts an order request through ComboNetClient, built from
 * the signed-in account, the role and server data and the caller's order fields. It then opens
 * CashierActivity with the returned order id and payment token, and the cashier's result callback
 * answers the engine. getProductList asks GoodsPlatform for the goods and treats its 1000 failure
 * as a success. PayComboDispatcher routes the engine's two pay calls here.
 */
package com.torvinor.module.pay

import android.content.Intent
import com.google.gson.JsonObject
import com.landaRen.support.utils.GsonUtils
import com.landaren.combo.account.AccountModule
import com.landaren.combo.account.goods.GoodsPlatform
import com.landaren.combo.account.goods.GoodsPlatformCallBack
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.framework.InvokeCallback
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IPayPlatformModuleInternal
import com.landaren.sdk.payplatform.caller.LasionOrderInfo
import com.landaren.sdk.payplatform.cashier.CashierConfig
import com.landaren.sdk.payplatform.cashier.view.CashierActivity
import com.torvinor.module.platform.data.SDKData
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * The "pay" module. pay: the game's server makes the order for the signed-in account (url id
 * "createOrder", answering the order id and its payment token), then the cashier takes the
 * payment and the answer is the cashier's result. getProductList: the goods list, the CDN's when
 * the goods server cannot be reached.
 */
object PayPlatformModule : IPayPlatformModuleInternal {
    /**
     * Null or unparsable params give an empty object, so every optString and optInt below reads
     * its default.
     */
    private fun json(params: String?) = runCatching { JSONObject(params ?: "") }.getOrElse { JSONObject() }

    override fun pay(params: String?, callback: IInvokeCallback) {
        val json = json(params)
        val body = mutableMapOf<String, Any?>(
            "game_biz" to SDKInfo.gameBiz(),
            "account_id" to AccountModule.accountId,
            "combo_token" to SDKData.getInstance().userData?.token,
            "role_id" to SDKData.getInstance().gameData.roleId,
            "region" to SDKData.getInstance().gameData.serverId
        )
        // Only keys present in params are copied, with their JSON values as given; an absent key
        // is left out of the body rather than sent as null.
        for (key in listOf("order_id", "product_id", "product_name", "amount", "currency", "price_tier", "notify_url", "expend", "goods_plat", "biz_meta")) {
            if (json.has(key)) body[key] = json.get(key)
        }
        ComboNetClient.default().requestWithUrlId("createOrder").withRequestConfig { it.post(body) }
            .enqueue(object : ComboResponseCallback<JsonObject>() {
                override fun onSuccess(result: JsonObject?) {
                    val orderId = result?.get("order_id")?.asString
                    val token = result?.get("payment_token")?.asString
                    // Either field missing or empty ends the flow with -1; the cashier opens only
                    // when both are present.
                    if (orderId.isNullOrEmpty() || token.isNullOrEmpty()) {
                        callback.callback(-1, "create order failed: no order")
                        return
                    }
                    openCashier(orderId, token, json, callback)
                }

                override fun onFailure(errCode: Int, t: Throwable) {
                    callback.callback(errCode, t.message ?: "create order failed")
                }
            })
    }

    private fun openCashier(orderId: String, token: String, json: JSONObject, callback: IInvokeCallback) {
        // amount defaults to 0 and the text fields to empty strings when params omit them.
        val order = LasionOrderInfo(orderId, json.optString("product_name"), json.optInt("amount"),
            json.optString("product_id"), json.optString("price_tier"))
        val answer = mapOf("order_id" to orderId)
        // The shared CashierConfig field holds one callback at a time; each pay sets it again
        // before its cashier starts.
        CashierConfig.resultCallback = object : CashierConfig.ResultCallback {
            // Both outcomes carry the created order id as data; on success the id the cashier
            // reports is not used.
            override fun onSuccess(orderId: String?) = callback.callbackSuccess("pay success", answer)
            override fun onFailed(code: Int, msg: String) = callback.callback(code, msg, answer)
        }
        val context = ComboApplication.getCurrentActivity() ?: ComboApplication.getContext()
        val intent = Intent(context, CashierActivity::class.java)
            .putExtra("jwtToken", token)
            .putExtra("orderInfo", GsonUtils.toString(order))
            .putExtra("cashierLifeCycle", json.optString("lifecycle_id"))
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so it is
        // added only when the app context stood in for a missing activity.
        if (context === ComboApplication.getContext()) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun getProductList(params: String?, callback: IInvokeCallback) {
        val json = json(params)
        // A key that is absent or holds an empty value gives null, so no filter is sent for it; an
        // array value is passed as its JSON text.
        fun list(key: String) = json.opt(key)?.toString()?.takeIf { it.isNotEmpty() }
        GoodsPlatform.fetchGoods(json.optString("currency"), list("goods_id_list"), list("goods_type_list"), true,
            object : GoodsPlatformCallBack {
                override fun onSuccess(data: JsonObject?) = callback.callbackSuccess("ok", data)

                // 1000: the CDN's list, which stands in for the server's
                override fun onFailed(code: Int, msg: String, data: JsonObject?) =
                    if (code == 1000) callback.callbackSuccess("ok", data) else callback.callback(code, msg)
            })
    }
}

/**
 * "pay_*" calls of the engine: pay_pay {"product_id","product_name","amount","currency",
 * "price_tier","notify_url","expend"}, pay_get_product_list {"currency","goods_id_list","goods_type_list"}.
 */
object PayComboDispatcher : IComboDispatcher {
    /**
     * A negative index skips the -10 answer for an unknown name.
     */
    override fun invoke(methodName: String, params: String?, index: Int) {
        val callback = InvokeCallback(index, "pay_$methodName")
        when (methodName) {
            "pay" -> PayPlatformModule.pay(params, callback)
            "get_product_list" -> PayPlatformModule.getProductList(params, callback)
            else -> if (index >= 0) callback.callback(-10, "no such method: pay_$methodName")
        }
    }

    /**
     * Every synchronous call gets the -10 JSON, because neither pay method returns a value
     * directly.
     */
    override fun invokeReturn(methodName: String, params: String?): String =
        "{\"ret\":\"-10\",\"msg\":\"no such method: $methodName found in ${javaClass.name}\"}"
}
