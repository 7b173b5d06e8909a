/*
 * Handles the server goods request. A non-empty goods_list goes straight to callback.onSuccess. A
 * network failure falls back to the CDN when needRequestCDNAfter is set, and any other failure is
 * traced and reported with a mapped code.
 */
package com.landaren.combo.account.goods

import com.torvinor.module.platform.trace.MDKTracker
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.landaren.combo.account.goods.repository.RemoteRequestGoodsCallBack

class GoodsRemoteCallBack(
    private val callback: GoodsPlatformCallBack,
    private val needRequestCDNAfter: Boolean,
    val currency: String,
    val goodsIdList: String?,
    val goodsTypeList: String?) : RemoteRequestGoodsCallBack {

    override fun onSuccess(data: JsonObject?) {
        // 服务端请求成功
        val goods = data?.get("goods_list") as? JsonArray
        // An empty list counts as a failure, the same as a missing one.
        if (goods != null && goods.size() > 0) {
            callback.onSuccess(data)
        } else {
            MDKTracker.traceGoodsPlatform(3, -1)
            callback.onFailed(-1, "server response null")
        }
    }

    override fun onFailed(code: Int, message: String?, netError: Boolean) {
        // Only network errors fall back, and the same callback is reused, so the CDN result
        // arrives at the original caller.
        if (needRequestCDNAfter && netError) {
            // 服务端请求失败 降级CDN
            GoodsPlatform.fetchGoodsFromCDN(
                currency,
                goodsIdList,
                goodsTypeList,
                callback
            )
        } else {
            MDKTracker.traceGoodsPlatform(3, code)
            // Codes 4000 to 4999 are reported as 103; for example, 4003 with a null message gives
            // "goods platform error,error code 4003", while 500 stays 500 with "error unknown".
            val errorCode = if (code in 4000..4999) {
                103
            } else {
                code
            }
            val tempMessage = if (code in 4000..4999) {
                message ?: "goods platform error,error code $code"
            } else {
                message ?: "error unknown"
            }
            callback.onFailed(errorCode, tempMessage)
        }
    }
}
