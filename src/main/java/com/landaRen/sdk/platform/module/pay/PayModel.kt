/*
 * Implements the pay API contract for order status queries and order creation. Both methods build
 * a nested parameter map. It holds a "who" section with the current account's uid and token, plus
 * game key, region and role id from MDKConfig. The map is passed through
 * HttpCompleteUtils.completeNotSign, and the method returns AccountService's Observable.
 * createOrder also signs the order section with the game's appKey. It adds a do_not_notice_again
 * flag taken from a per-day list of uids kept in preferences.
 */
package com.landaRen.sdk.platform.module.pay

import android.text.TextUtils
import com.landaRen.sdk.platform.common.http.AccountService
import com.landaRen.sdk.platform.common.http.ApiContract
import com.landaRen.sdk.platform.common.utils.HttpCompleteUtils
import com.landaRen.sdk.platform.config.MDKConfig
import com.landaRen.sdk.platform.entity.CreateOrderEntity
import com.landaRen.sdk.platform.entity.PayCheckOrderEntity
import com.landaRen.sdk.platform.module.passport.MDKAccountManager
import com.landaRen.support.utils.PreferenceTools
import com.landaRen.support.utils.Tools
import com.landaren.combo.info.SDKInfo
import org.json.JSONException
import org.json.JSONObject
import rx.Observable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 支付接口
 */
class PayModel : ApiContract.Pay {

    /**
     * 查询支付的结果
     */
    override fun checkOrder(orderId: String?): Observable<PayCheckOrderEntity> {
        val account = MDKAccountManager.getCurrentAccount()
        // If there is no current account, both uid and token are null here.
        val who = hashMapOf(
            "account" to account?.uid,
            "token" to account?.token
        )

        val params = hashMapOf(
            "order_no" to orderId,
            "who" to who,
            "game" to MDKConfig.getInstance().gameConfig.gameKey,
            "uid" to MDKConfig.getInstance().gameConfig.roleId,
            "region" to MDKConfig.getInstance().gameConfig.region
        )
        return AccountService.checkOrder(HttpCompleteUtils.completeNotSign(params.toMutableMap()))
    }

    /**
     * 创建订单
     */
    override fun createOrder(
        deviceId: String?,
        country: String?,
        gameOrderId: String?,
        payPlat: String?,
        payType: String?,
        currency: String?,
        amount: Int,
        productId: String?,
        productName: String?,
        productDesc: String?,
        notifyUrl: String?,
        priceTier: String?,
        expend: String?,
        goodsPlat: String?,
        bizMeta: String?
    ): Observable<CreateOrderEntity> {
        val account = MDKAccountManager.getCurrentAccount()
        val who = hashMapOf(
            "account" to account?.uid,
            "token" to account?.token
        )
        val order = hashMapOf<String, Any?>(
            "account" to account?.uid,
            "pay_plat" to payPlat,
            "pay_type" to payType,
            "country" to country,
            "currency" to currency,
            "amount" to amount,
            "game" to MDKConfig.getInstance().gameConfig.gameKey,
            "region" to MDKConfig.getInstance().gameConfig.region,
            "uid" to MDKConfig.getInstance().gameConfig.roleId,
            "goods_title" to productName,
            "goods_extra" to productDesc,
            "goods_id" to productId,
            "client_type" to SDKInfo.getClientType(),
            "device" to deviceId,
            "note" to expend,
            "channel_id" to 1,
            "delivery_url" to notifyUrl
        )
        // price_tier is only put when it is non-empty, and it is added before signing, so the
        // signature covers it.
        if (!TextUtils.isEmpty(priceTier)) {
            order["price_tier"] = priceTier
        }
        val params = hashMapOf<String, Any>(
            "who" to who,
            "order" to order
        )

        //签名
        val sign = Tools.sign(order, MDKConfig.getInstance().gameConfig.appKey)
        // The signature is computed before goods_plat and biz_meta are put into order. It
        // therefore does not cover those two keys, yet they are still sent, because params holds
        // this same order map.
        params["sign"] = sign
        if (goodsPlat != null && goodsPlat.isNotEmpty()) {
            order["goods_plat"] = goodsPlat
        }
        if (bizMeta != null && bizMeta.isNotEmpty()) {
            order["biz_meta"] = bizMeta
        }
        //获得今天的时间
        val simpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
        // This gives an eight-digit year-month-day string in the device's current day, which is
        // used as the key into the stored JSON.
        val date = simpleDateFormat.format(Date(System.currentTimeMillis()))
        val json = PreferenceTools.getString(
            MDKConfig.getInstance().activity,
            "mihoyo_pay_limit_tips_key"
        )
        var doNotNoticeAgain = false
        if (!TextUtils.isEmpty(json)) {
            try {
                val root = JSONObject(json)
                // getJSONArray throws JSONException when today has no entry or the JSON is
                // malformed; the empty catch then leaves the flag false.
                val data = root.getJSONArray(date)
                for (i in 0 until data.length()) {
                    val obj = data[i]
                    // For example, with stored JSON mapping today's key to ["123","456"] and a
                    // current uid of "456", the flag becomes true.
                    if (obj == MDKAccountManager.getCurrentAccount()?.uid) {
                        doNotNoticeAgain = true
                    }
                }
            } catch (e: JSONException) {
            }
        }
        // The flag is always sent; it is false when the preference is empty, missing today's
        // entry, or does not list the current uid.
        params["do_not_notice_again"] = doNotNoticeAgain
        return AccountService.createOrder(HttpCompleteUtils.completeNotSign(params.toMutableMap()))
    }
}
