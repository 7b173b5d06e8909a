/*
 * Maps the outcome of a goods request to the server onto a RemoteRequestGoodsCallBack, following
 * the same three-way split as the CDN subscriber. Each outcome is logged to GoodsPlatH5Report
 * under "pay_get_goods" before the callback runs. The report messages here say "server" rather
 * than "cdn". Thrown errors reach onFailed with true as the last argument. Unsuccessful or null
 * responses reach it with false.
 */
package com.landaren.combo.account.goods.repository

import com.torvinor.framework.utils.ComboLog
import com.google.gson.JsonObject
import com.landaren.combo.account.goods.h5log.GoodsPlatH5Report
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.HttpException
import com.landaren.combo.utils.JSONHelper
import rx.Subscriber

class RequestGoodsSubscriber(
    private val remoteCallBack: RemoteRequestGoodsCallBack
) : Subscriber<BaseResponse<JsonObject>>() {
    override fun onError(e: Throwable?) {
        ComboLog.d("requestGoods network error->$e")
        // Only HttpException supplies a real status code. Everything else, and a null throwable,
        // becomes -1, with the message falling back to "request network error" when none is
        // present.
        val (code, msg) = if (e is HttpException) {
            Pair(
                e.code(),
                e.message()
            )
        } else {
            Pair(-1, e?.message ?: "request network error")
        }
        GoodsPlatH5Report.payModuleKibanaReport(
            "pay_get_goods",
            mapOf(
                "msg" to "request network error",
                "error_code" to code,
                "error_message" to msg
            )
        )
        remoteCallBack.onFailed(code, msg, true)
    }

    override fun onNext(result: BaseResponse<JsonObject>?) {
        when {
            // The comparison with true treats both a null result and an unsuccessful one as not
            // success, so those cases fall through to the branches below.
            result?.isSuccess() == true -> {
                GoodsPlatH5Report.payModuleKibanaReport(
                    "pay_get_goods",
                    mapOf(
                        "msg" to "request server success",
                        "response" to JSONHelper.toJSONString(result.data)
                    )
                )
                ComboLog.d("requestGoods->" + result.data)
                remoteCallBack.onSuccess(result.data)
            }

            // A non-null but unsuccessful response forwards the server's own retCode and message
            // to onFailed.
            result != null -> {
                ComboLog.d("requestGoods server error->$result")
                GoodsPlatH5Report.payModuleKibanaReport(
                    "pay_get_goods",
                    mapOf(
                        "msg" to "request server error",
                        "error_code" to result.retCode,
                        "error_message" to result.message()
                    )
                )
                remoteCallBack.onFailed(result.retCode, result.message(), false)
            }

            else -> {
                // A null result gets the fixed code -1 and a fixed message, both in the report and
                // in the callback.
                GoodsPlatH5Report.payModuleKibanaReport(
                    "pay_get_goods",
                    mapOf(
                        "msg" to "request server null",
                        "error_code" to -1,
                        "error_message" to  "request server null"
                    )
                )
                remoteCallBack.onFailed(
                    -1,
                    "request server null", false
                )
            }
        }

    }

    /**
     * Intentionally empty: a stream that completes without emitting leaves the callback uncalled.
     */
    override fun onCompleted() {

    }
}
