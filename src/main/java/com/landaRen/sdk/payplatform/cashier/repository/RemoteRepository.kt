/*
 * Wraps the cashier's remote payment calls: mapping a platform and type pair to a payment method,
 * listing payment platforms, creating an order, checking order state and requesting a QR-order
 * token. Each request method starts from NetRequestComplete.completeHeader(), adds the current JWT
 * token and lifecycle ID from CashierConfig, and issues a RemoteSource call through NetRequest.
 * The call runs on the IO scheduler and results arrive on the Android main thread. Every outcome
 * goes to one RemoteCallback: onSuccess with non-null data, or onFailed with a code and message.
 * CashierConfig's token, lifecycle and current order info are read when each call starts, and
 * createOrder stores the new order number in EventTrack.
 */
package com.landaren.sdk.payplatform.cashier.repository

import com.google.gson.Gson
import com.landaren.sdk.payplatform.LasionConfig
import com.landaren.sdk.payplatform.caller.CallerInfo
import com.landaren.sdk.payplatform.cashier.CashierConfig
import com.landaren.sdk.payplatform.cashier.entry.ChannelPromotion
import com.landaren.sdk.payplatform.cashier.entry.PayPlat
import com.landaren.sdk.payplatform.cashier.entry.PayPlatForToken
import com.landaren.sdk.payplatform.cashier.entry.RemoteEntryCheckOrder
import com.landaren.sdk.payplatform.cashier.entry.RemoteEntryCreateOrder
import com.landaren.sdk.payplatform.cashier.entry.RemoteEntryListPayPlat
import com.landaren.sdk.payplatform.cashier.entry.TokenMeta
import com.landaren.sdk.payplatform.cashier.entry.TokenResponse
import com.landaren.sdk.payplatform.constant.RemotePAYMethod
import com.landaren.sdk.payplatform.constant.RemotePayPlat
import com.landaren.sdk.payplatform.constant.RemotePayType
import com.landaren.sdk.payplatform.enum_.PayFromType
import com.landaren.sdk.payplatform.network.NetRequest
import com.landaren.sdk.payplatform.network.NetRequestComplete
import com.landaren.sdk.payplatform.network.RemoteResponse
import com.landaren.sdk.payplatform.report.EventTrack
import com.landaren.sdk.payplatform.utils.CodecUtils
import com.landaren.sdk.payplatform.utils.InstallStateUtils
import com.landaren.sdk.payplatform.utils.LasionLog
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import retrofit2.Response

/**
 * Stateless singleton: no method keeps its own state, and each one reads shared config at call
 * time.
 */
object RemoteRepository {

    /**
     * Compares the inputs with the .value of the RemotePayPlat and RemotePayType constants. An
     * unknown platform, a type the platform does not support, or a null input gives null. The same
     * type resolves by platform: CBINAUMS with the WECHAT type gives UMS_WECHAT, WECHAT with
     * WECHAT gives WECHAT_WECHAT, and WECHAT with the ALIPAY type gives null.
     */
    fun getPayMethod(payPlat: String?, payType: String?): RemotePAYMethod? {
        LasionLog.v("getPayMethod $payPlat | $payType")
        return if (payPlat == RemotePayPlat.ALIPAY.value) {
            when {
                payType == RemotePayType.ALIPAY.value -> RemotePAYMethod.ALI_ALIPAY
                payType == RemotePayType.PCREDIT.value -> RemotePAYMethod.ALI_PCREDIT
                else -> null
            }
        } else if (payPlat == RemotePayPlat.WECHAT.value) {
            when {
                payType == RemotePayType.WECHAT.value -> RemotePAYMethod.WECHAT_WECHAT
                else -> null
            }
        } else if (payPlat == RemotePayPlat.CBINAUMS.value) {
            when {
                payType == RemotePayType.WECHAT.value -> RemotePAYMethod.UMS_WECHAT
                payType == RemotePayType.ALIPAY.value -> RemotePAYMethod.UMS_ALIPAY
                payType == RemotePayType.UNIONPAU.value -> RemotePAYMethod.UMS_UNIONPAY
                else -> null
            }
        } else {
            null
        }
    }

    /**
     * Fetches the available payment platforms. It calls onFailed with the server's retCode and
     * message when the envelope is not successful, and with 7000 when the envelope succeeds but
     * data is null. Otherwise it calls onSuccess. Transport errors are mapped to a code by
     * NetRequest.getNetExceptionType.
     */
    fun getPayPlatList(netRequestCallback: RemoteCallback<RemoteEntryListPayPlat>) {
        // Passed unchanged as a request argument, in whatever form InstallStateUtils returns it;
        // createOrder sends the same value in its body.
        val notInstallPayApp = InstallStateUtils.weChatOrAliPayNotInstall()
        val headParams = NetRequestComplete.completeHeader()
        // The token and lifecycle ID are URL-encoded with UTF-8 before going into headers; every
        // request method in this object sets these same two headers.
        headParams["X-Rpc-Payment_Token"] = URLEncoder.encode(CashierConfig.currentJWTToken, "utf-8")
        headParams["X-Rpc-Lifecycle_ID"] = URLEncoder.encode(CashierConfig.currentLifeCycle, "utf-8")
        // Builds a semicolon-separated key=value string: "request_cashier=app;ab_cashier_type=app"
        // when blockH5Cashier is true, otherwise ending in ab_cashier_type=h5. Encoding leaves
        // these ASCII literals unchanged.
        val transParams = "${URLEncoder.encode("request_cashier", "utf-8")}=${URLEncoder.encode("app", "utf-8")};" +
                "${URLEncoder.encode("ab_cashier_type", "utf-8")}=${URLEncoder.encode(if (CashierConfig.blockH5Cashier) "app" else "h5", "utf-8")}"
        headParams["x-rpc-report_pass_through"] = transParams
        // 添加oaid
        LasionConfig.comboInterface?.oaid?.let {
            // The x-rpc-oaid header is sent only for a non-empty oaid; a null comboInterface or
            // oaid also leaves it out.
            if (it.isNotEmpty()) {
                headParams["x-rpc-oaid"] = it
            }
        }
        // the remaining request flags keep the defaults declared by RemoteSource
        NetRequest.startRequest(RemoteSource::class.java).getPayPlatList(
            notInstallPayApp,
            headers = headParams
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<RemoteResponse<RemoteEntryListPayPlat>> {
                // The Disposable is not stored, so nothing in this object can cancel the request
                // once it has started.
                override fun onSubscribe(d: Disposable) {
                }

                // Uses the fixed network-error string that this method and createOrder share. In
                // RxJava, onComplete is not called after onError, so the list-end report below is
                // skipped on this path.
                override fun onError(e: Throwable) {
                    LasionLog.d("onError," + e.message)
                    netRequestCallback.onFailed(
                        NetRequest.getNetExceptionType(e),
                        "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                    )
                }

                override fun onNext(t: RemoteResponse<RemoteEntryListPayPlat>) {
                    LasionLog.v("getPayPlatList onNext $t")
                    when {
                        !t.isSuccess -> {
                            LasionLog.d("getPayPlatList server error")
                            netRequestCallback.onFailed(
                                t.retCode,
                                t.message
                            )
                        }
                        // This method uses 7000 for a successful envelope without payload, while
                        // createOrder and checkOrderStates use 6000 for the same case.
                        t.data == null -> {
                            LasionLog.d("getPayPlatList success but data null")
                            netRequestCallback.onFailed(
                                7000,
                                "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                            )
                        }
                        else -> {
                            LasionLog.d("getPayPlatList call back success")
                            netRequestCallback.onSuccess(t.data)
                        }
                    }
                }

                // Runs after a normal completion, that is after onNext, whether onNext reported
                // success or failure.
                override fun onComplete() {
                    EventTrack.reportListPaymentEnd()
                }
            })
    }

    /**
     * Declared for Java callers because of the URLEncoder calls; UTF-8 is a standard charset, so
     * the exception does not occur in practice. Unlike the other calls, this one observes the raw
     * retrofit Response. It checks in order: HTTP status (the failure code is the status), a null
     * body (6000), the envelope's isSuccess (the server's retCode), then null data (6000). Every
     * failure path also calls reportCreateFailed.
     */
    @Throws(UnsupportedEncodingException::class)
    fun createOrder(
        payPlat: String?,
        payType: String?,
        marketId: String?,
        channelPromotion: ChannelPromotion?,
        netRequestCallback: RemoteCallback<RemoteEntryCreateOrder>
    ) {
        val notInstallPayApp = InstallStateUtils.weChatOrAliPayNotInstall()
        // Nullable pay_plat and pay_type go in as they are. market_id is added only when non-empty
        // and channel_promotion only when non-null. wechat_app_id is added only for WECHAT_WECHAT,
        // so CBINAUMS with WECHAT (UMS_WECHAT) does not get it.
        val payment = HashMap<String, Any?>().apply {
            put("pay_plat", payPlat)
            put("pay_type", payType)
            put("not_install_pay_app", notInstallPayApp)
            if (!marketId.isNullOrEmpty()) {
                put("market_id", marketId)
            }
            channelPromotion?.let {
                put("channel_promotion", it)
            }
            if (getPayMethod(payPlat, payType) == RemotePAYMethod.WECHAT_WECHAT) {
                put("wechat_app_id", LasionConfig.weChatAppId)
            }
        }
        // The payment map is nested under "payment", then passed through
        // NetRequestComplete.completeBody.
        val body = HashMap<String, Any>().apply {
            put("payment", payment)
        }
        //请求头
        val headParams = NetRequestComplete.completeHeader()
        headParams["X-Rpc-Payment_Token"] = URLEncoder.encode(CashierConfig.currentJWTToken, "utf-8")
        headParams["X-Rpc-Lifecycle_ID"] = URLEncoder.encode(CashierConfig.currentLifeCycle, "utf-8")
        // The pass-through here is the single pair cashier_type=app, a different key from the one
        // getPayPlatList sends.
        headParams["x-rpc-report_pass_through"] =
            "${URLEncoder.encode("cashier_type", "utf-8")}=${URLEncoder.encode("app", "utf-8")}"
        // Reported before subscribing, so a start event is recorded even when the request then
        // fails.
        EventTrack.reportCreateOrderStart()
        NetRequest.startRequest(RemoteSource::class.java).createPayPlatOrder(
            NetRequestComplete.completeBody(body),
            headParams
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Response<RemoteResponse<RemoteEntryCreateOrder>>> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    LasionLog.d("onError," + e.message)
                    // No response exists on this path, so both the code and the trace ID are
                    // reported as null.
                    EventTrack.reportCreateFailed(null, null)
                    netRequestCallback.onFailed(
                        NetRequest.getNetExceptionType(e),
                        "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                    )
                }

                override fun onNext(t: Response<RemoteResponse<RemoteEntryCreateOrder>>) {
                    LasionLog.v("createOrder onNext $t")
                    when {
                        !t.isSuccessful -> {
                            LasionLog.d("createOrder net error")
                            EventTrack.reportCreateFailed(null,
                                t.raw().headers["x-trace-id"])
                            netRequestCallback.onFailed(
                                t.code(),
                                "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                            )
                        }
                        t.body() == null -> {
                            LasionLog.d("createOrder success but response null")
                            EventTrack.reportCreateFailed(null,
                                t.raw().headers["x-trace-id"])
                            netRequestCallback.onFailed(
                                6000,
                                "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                            )
                        }
                        else -> {
                            // body() was checked non-null just above, so this block always runs.
                            // Inside it, isSuccess, retCode, message and data belong to the
                            // RemoteResponse envelope.
                            t.body()?.apply {
                                when {
                                    !isSuccess -> {
                                        LasionLog.d("createOrder server error")
                                        // The callback gets the server's own retCode and message,
                                        // not the generic network string.
                                        netRequestCallback.onFailed(
                                            retCode,
                                            message
                                        )
                                        EventTrack.reportCreateFailed(
                                            retCode,
                                            t.raw().headers["x-trace-id"]
                                        )
                                    }
                                    data == null -> {
                                        LasionLog.d("getPayPlatList success but data null")
                                        // In this branch the reported code is the HTTP status from
                                        // t.code(), not the envelope's retCode.
                                        EventTrack.reportCreateFailed(t.code(),
                                            t.raw().headers["x-trace-id"])
                                        netRequestCallback.onFailed(
                                            6000,
                                            "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                                        )
                                    }
                                    else -> {
                                        LasionLog.d("getPayPlatList call back success")
                                        // Set before onSuccess, so the order number is already
                                        // recorded when the caller's callback runs.
                                        EventTrack.setCurrentOrderNo(data?.orderNo)
                                        netRequestCallback.onSuccess(data)
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onComplete() {
                    LasionLog.d("onComplete")
                }
            })
    }

    /**
     * Checks the order in CashierConfig.currentOrderInfo, passing its orderId even when it is
     * null. Success needs a successful envelope, non-null data, and data.success() returning true.
     * Every failure path uses one fixed message string, different from the other methods' string.
     * Failure codes are the mapped exception type, the server's retCode, or 6000.
     */
    fun checkOrderStates(
        needReportFailed: Boolean,
        netRequestCallback: RemoteCallback<RemoteEntryCheckOrder>
    ) {
        val headParams = NetRequestComplete.completeHeader()
        headParams["X-Rpc-Payment_Token"] = URLEncoder.encode(CashierConfig.currentJWTToken, "utf-8")
        headParams["X-Rpc-Lifecycle_ID"] = URLEncoder.encode(CashierConfig.currentLifeCycle, "utf-8")
        NetRequest.startRequest(RemoteSource::class.java).checkOrderStates(
            CashierConfig.currentOrderInfo?.orderId,
            headParams
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<RemoteResponse<RemoteEntryCheckOrder>> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    LasionLog.d("onError," + e.message)
                    netRequestCallback.onFailed(
                        NetRequest.getNetExceptionType(e),
                        "\u7f51\u7edc\u4e0d\u7ed9\u529b\u6682\u65f6\u65e0\u6cd5\u83b7\u6089\u60a8\u7684\u4ed8\u6b3e\u7ed3\u679c\uff0c\u5982\u679c\u60a8\u5df2\u4ed8\u6b3e\u6210\u529f\uff0c\u7a0d\u540e\u53ef\u4ee5\u67e5\u770b\u53d1\u8d27\u72b6\u6001\u3002"
                    )
                }

                override fun onNext(t: RemoteResponse<RemoteEntryCheckOrder>) {
                    LasionLog.v("checkOrderStates onNext $t")
                    when {
                        !t.isSuccess -> {
                            LasionLog.d("checkOrderStates server error")
                            // The server's own message is dropped here; only its retCode reaches
                            // the callback.
                            netRequestCallback.onFailed(
                                t.retCode,
                                "\u7f51\u7edc\u4e0d\u7ed9\u529b\u6682\u65f6\u65e0\u6cd5\u83b7\u6089\u60a8\u7684\u4ed8\u6b3e\u7ed3\u679c\uff0c\u5982\u679c\u60a8\u5df2\u4ed8\u6b3e\u6210\u529f\uff0c\u7a0d\u540e\u53ef\u4ee5\u67e5\u770b\u53d1\u8d27\u72b6\u6001\u3002"
                            )
                        }
                        t.data == null -> {
                            LasionLog.d("checkOrderStates success but data null")
                            netRequestCallback.onFailed(
                                6000,
                                "\u7f51\u7edc\u4e0d\u7ed9\u529b\u6682\u65f6\u65e0\u6cd5\u83b7\u6089\u60a8\u7684\u4ed8\u6b3e\u7ed3\u679c\uff0c\u5982\u679c\u60a8\u5df2\u4ed8\u6b3e\u6210\u529f\uff0c\u7a0d\u540e\u53ef\u4ee5\u67e5\u770b\u53d1\u8d27\u72b6\u6001\u3002"
                            )
                        }
                        // The !! is safe because the null case is handled in the branch above. A
                        // result that is not yet successful also fails with 6000, so callers
                        // cannot tell it apart from missing data by code alone.
                        t.data!!.success() -> {
                            LasionLog.d("checkOrderStates call back success")
                            netRequestCallback.onSuccess(t.data)
                        }
                        else -> {
                            LasionLog.d("checkOrderStates success but result not success")
                            netRequestCallback.onFailed(
                                6000,
                                "\u7f51\u7edc\u4e0d\u7ed9\u529b\u6682\u65f6\u65e0\u6cd5\u83b7\u6089\u60a8\u7684\u4ed8\u6b3e\u7ed3\u679c\uff0c\u5982\u679c\u60a8\u5df2\u4ed8\u6b3e\u6210\u529f\uff0c\u7a0d\u540e\u53ef\u4ee5\u67e5\u770b\u53d1\u8d27\u72b6\u6001\u3002"
                            )
                        }
                    }
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * Requests a QR-order token. Platforms are reduced to plat/type pairs and wrapped with cashier
     * settings into a TokenMeta. That object is serialized to JSON with Gson, then UTF-8 encoded
     * and base64 encoded under "meta". Failure codes are the HTTP status, 6000 for a null body,
     * the envelope's retCode, or 7000 for null data. Each failure calls reportGetTokenFailed, and
     * success calls reportGetTokenSuccess.
     */
    fun getQROrderToken(
        payPlats: List<PayPlat>,
        netRequestCallback: RemoteCallback<TokenResponse>
    ) {
        val headParams = NetRequestComplete.completeHeader()
        headParams["X-Rpc-Payment_Token"] = URLEncoder.encode(CashierConfig.currentJWTToken, "utf-8")
        headParams["X-Rpc-Lifecycle_ID"] = URLEncoder.encode(CashierConfig.currentLifeCycle, "utf-8")

        // QRCode Mode
        val tsPayPlats = ArrayList<PayPlatForToken>(payPlats.size)
        // Keeps the order and any duplicates of payPlats; an empty list gives an empty platform
        // list in the meta.
        payPlats.forEach {
            tsPayPlats.add(
                PayPlatForToken(
                    it.payPlat,
                    it.payType
                )
            )
        }

        // A non-empty customGameBiz overrides LasionConfig.gameBiz when the meta is built below.
        val gameBiz = LasionConfig.customGameBiz

        var qrClientType: String? = null
        // The cloud branch can leave qrClientType null when customPayInfo or its clientType is
        // null; the fallback below covers that case.
        if (LasionConfig.customPayInfo?.payFromType == PayFromType.CLOUD.value) {
            qrClientType = LasionConfig.customPayInfo?.clientType
        } else {
            qrClientType = CallerInfo.gameClientType.toString()
        }


        // Falls back to "2" only when qrClientType is null. For example, a CLOUD payFromType with
        // no clientType sends "2".
        val clientType = qrClientType ?: "2"

        // The constructor arguments are positional, so reordering them changes which TokenMeta
        // field gets each value, including the fixed version literal and the trailing empty
        // string.
        val tokenMateJsonString = Gson().toJson(
            TokenMeta(
                CashierConfig.cashierLang,
                CashierConfig.cashierType,
                tsPayPlats,
                clientType,
                if (gameBiz.isNullOrEmpty()) LasionConfig.gameBiz else gameBiz,
                "2.55.0",
                CashierConfig.cashierModelId,
                CashierConfig.currentLifeCycle,
                ""
            )
        )
        val body = HashMap<String, Any>().apply {
            // The meta travels as base64 text of the UTF-8 JSON bytes rather than as a nested JSON
            // object.
            put("meta", CodecUtils.base64Encode(tokenMateJsonString.toByteArray(Charsets.UTF_8)))
        }
        NetRequest.startRequest(RemoteSource::class.java).getOrderToken(
            NetRequestComplete.completeBody(body),
            headParams
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Response<RemoteResponse<TokenResponse>>> {
                override fun onComplete() {
                    LasionLog.d("getOrderToken onComplete")
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(t: Response<RemoteResponse<TokenResponse>>) {
                    LasionLog.v("getOrderToken onNext $t")
                    when {
                        !t.isSuccessful -> {
                            // On an HTTP failure, the raw response's status message is used both
                            // in the report and as the callback message.
                            EventTrack.reportGetTokenFailed(t.raw().message)
                            LasionLog.d("getOrderToken net error")
                            netRequestCallback.onFailed(t.code(), t.raw().message)
                        }
                        t.body() == null -> {
                            EventTrack.reportGetTokenFailed(t.raw().message)
                            LasionLog.d("getOrderToken success but response null")
                            netRequestCallback.onFailed(6000, t.raw().message)
                        }
                        else -> {
                            t.body()?.apply {
                                when {
                                                                        // Inside apply, isSuccess, retCode, message and data
                                                                        // refer to the envelope in the response body.
                                                                        !isSuccess -> {
                                        LasionLog.d("getOrderToken server error")
                                        EventTrack.reportGetTokenFailed(message)
                                        netRequestCallback.onFailed(retCode, message)
                                    }
                                    data == null -> {
                                        EventTrack.reportGetTokenFailed(message)
                                        LasionLog.d("getOrderToken success but data null")
                                        // Uses 7000 for null data here, matching getPayPlatList
                                        // rather than createOrder's 6000.
                                        netRequestCallback.onFailed(7000, message)
                                    }
                                    else -> {
                                        LasionLog.d("getOrderToken call back success")
                                        EventTrack.reportGetTokenSuccess()
                                        netRequestCallback.onSuccess(data)
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    // Unlike the other methods, this passes the raw exception message to the
                    // caller, which may be null. The failure is reported after the callback has
                    // run.
                    netRequestCallback.onFailed(NetRequest.getNetExceptionType(e), e.message)
                    EventTrack.reportGetTokenFailed(e.message)
                    LasionLog.d("getOrderToken onError," + e.message)
                }
            })
    }
}
