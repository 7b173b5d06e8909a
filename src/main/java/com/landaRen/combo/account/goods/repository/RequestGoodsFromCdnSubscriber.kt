/*
 * Turns the outcome of a goods request made against the CDN into exactly one call on a
 * RemoteRequestGoodsCallBack. Every path first reports the outcome to GoodsPlatH5Report under the
 * "pay_get_goods" event, then calls onSuccess or onFailed. A response arrives through onNext and a
 * throwable through onError. The last argument of onFailed is true only on the onError path. It is
 * false when a response arrived but was unsuccessful or null.
 */
package com.landaren.combo.account.goods.repository

import com.torvinor.framework.utils.ComboLog
import com.google.gson.JsonObject
import com.landaren.combo.account.goods.h5log.GoodsPlatH5Report
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.HttpException
import com.landaren.combo.utils.JSONHelper
import rx.Subscriber

class RequestGoodsFromCdnSubscriber(
    private val remoteCallBack: RemoteRequestGoodsCallBack) : Subscriber<BaseResponse<JsonObject>>() {

    override fun onError(e: Throwable?) {
        ComboLog.d("requestGoods cdn network error->$e")
        // An HttpException keeps its status code and message. Any other throwable, including null,
        // maps to code -1 with its own message, so an exception whose message is null yields (-1,
        // "request cdn network error").
        val (code, msg) = if (e is HttpException) {
            Pair(e.code(), e.message())
        } else {
            Pair(-1, e?.message ?: "request cdn network error")
        }
        GoodsPlatH5Report.payModuleKibanaReport(
            "pay_get_goods",
            mapOf(
                "msg" to "request cdn network error",
                "error_code" to code,
                "error_message" to msg
            )
        )
        remoteCallBack.onFailed(code, msg,true)

    }

    override fun onNext(res: BaseResponse<JsonObject>?) {
        when {
            res?.isSuccess() == true -> {
                GoodsPlatH5Report.payModuleKibanaReport(
                    "pay_get_goods",
                    mapOf(
                        "msg" to "request cdn success",
                        "response" to JSONHelper.toJSONString(res.data)
                    )
                )
                ComboLog.d("requestGoods cdn->" + res.data)
                remoteCallBack.onSuccess(res.data)

            }
            // Reached when a response exists but isSuccess() is not true; its retCode and message
            // are forwarded unchanged.
            res != null -> {
                ComboLog.d("requestGoods cdn error->$res")
                GoodsPlatH5Report.payModuleKibanaReport(
                    "pay_get_goods",
                    mapOf(
                        "msg" to "request cdn error",
                        "error_code" to res.retCode,
                        "error_message" to res.message()
                    )
                )
                remoteCallBack.onFailed(res.retCode, res.message(),false)

            }
            else ->{
                // A null response counts as a failure with code -1 and is never passed to
                // onSuccess.
                GoodsPlatH5Report.payModuleKibanaReport(
                    "pay_get_goods",
                    mapOf(
                        "msg" to "request cdn null",
                        "error_code" to -1,
                        "error_message" to  "request cdn null"
                    )
                )
                remoteCallBack.onFailed(-1, "request cdn null",false)
            }
        }
    }

    /**
     * Left empty because the callback is driven only from onNext and onError. A stream that
     * completes without emitting calls neither onSuccess nor onFailed.
     */
    override fun onCompleted() {

    }
}
