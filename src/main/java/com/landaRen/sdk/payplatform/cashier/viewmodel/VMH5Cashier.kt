/*
 * Bridges a web cashier page to native payment, storage and tracking code: each bridge method
 * takes a data string and the name of a callback function, and answers go back as script text in
 * loadJsFunction. startTimer arms a one-shot load deadline that raises loadError unless
 * showWebView has set loadSuccess first. startSDKPay parses a payment request and routes it to
 * Alipay, native WeChat pay or WeChat H5 pay, and buildJSCallBack turns each outcome into a
 * retcode of 0 (success), -1 (failure), -2 (cancel) or -3 (WeChat not installed). Pay results,
 * close requests and load state reach the host through LiveData, and onCleared disposes the timer
 * and clears ThirdSDKRepository.
 */
package com.landaren.sdk.payplatform.cashier.viewmodel

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.landaren.sdk.payplatform.LasionConfig
import com.landaren.sdk.payplatform.cashier.CashierConfig
import com.landaren.sdk.payplatform.cashier.repository.IThirdPayCallBack
import com.landaren.sdk.payplatform.cashier.repository.LocalRepository
import com.landaren.sdk.payplatform.cashier.repository.RemoteRepository
import com.landaren.sdk.payplatform.cashier.repository.ThirdSDKRepository
import com.landaren.sdk.payplatform.constant.AliPaySDKErrorTip
import com.landaren.sdk.payplatform.constant.RemotePAYAbility
import com.landaren.sdk.payplatform.constant.RemotePAYMethod
import com.landaren.sdk.payplatform.constant.WeChatH5PayPayErrorTip
import com.landaren.sdk.payplatform.constant.WeChatSDKPayErrorTip
import com.landaren.sdk.payplatform.h5log.H5LogTrack
import com.landaren.sdk.payplatform.report.EventTrack
import com.landaren.sdk.payplatform.utils.InstallStateUtils
import com.landaren.sdk.payplatform.utils.LasionLog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VMH5Cashier : ViewModel() {
    /**
     * Holds the pending load-deadline subscription so onCleared can dispose it and no error is
     * posted after the ViewModel is gone.
     */
    private var timerSub: Disposable? = null

    /**
     * Stays null until showWebView posts true; the deadline in startTimer tests for null, not
     * false, to decide whether loading timed out.
     */
    val loadSuccess = MutableLiveData<Boolean>()
    val loadError = MutableLiveData<Boolean>()
    /**
     * Carries complete script text of the form callback(json); it is set on the main thread
     * through mainThreadHandler, never with postValue.
     */
    val loadJsFunction = MutableLiveData<String>()
    /**
     * Holds a deferred action rather than a result, so the host decides when the success or
     * failure callback in CashierConfig runs.
     */
    val payResultFunc = MutableLiveData<() -> Unit>()
    val cashierClose = MutableLiveData<Boolean>()

    private val mainThreadHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    fun startTimer() {
        LasionLog.d("startTimer")
        // Emits once after h5CashierLoadingLimit seconds and is observed on the main thread, where
        // reading loadSuccess.value is consistent with the posts that set it.
        timerSub = Observable.timer(CashierConfig.h5CashierLoadingLimit.toLong(), TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                LasionLog.w("webview load over limit ${CashierConfig.h5CashierLoadingLimit}")
                // postValue from showWebView lands on the main thread later, so a page that
                // reports ready just before the deadline may still be counted as loaded or not
                // depending on ordering.
                if (loadSuccess.value == null) {
                    LasionLog.w("webview load over limit and post value")
                    loadError.postValue(true)
                }
            }
    }

    fun showWebView(data: String?, callBackFunc: String?) {
        LasionLog.d("showWebView $data |$callBackFunc")
        // Setting loadSuccess to non-null is what stops the deadline in startTimer from posting
        // loadError.
        loadSuccess.postValue(true)
    }

    fun interceptBackEvent(data: String?, callBackFunc: String?) {
        LasionLog.d("interceptBackEvent $data |$callBackFunc")
    }

    fun startAliPay(data: String?, callBackFunc: String?) {
        LasionLog.d("startAliPay $data |$callBackFunc")

        ThirdSDKRepository.startAliPay(data, object : IThirdPayCallBack {
            override fun onSuccess(msg: String?, data: String?) {
                // Message and data are joined with a newline; a null on either side is rendered as
                // the text "null".
                buildJSCallBack(callBackFunc, 0, "$msg\n$data")
            }

            override fun onFailed(type: String, code: String?, msg: String?, data: String?) {
                buildJSCallBack(
                    callBackFunc, -1, "$msg\n$data", buildThirdPayFailedData(
                        type, code ?: "", msg ?: "", AliPaySDKErrorTip.toTip(code ?: "")
                    )
                )
            }

            override fun onCancel(msg: String?, data: String?) {
                buildJSCallBack(callBackFunc, -2, "$msg\n$data")
            }
        })
    }

    fun startWeChatPay(data: String?, callBackFunc: String?) {
        LasionLog.d("startWeChatPay $data |$callBackFunc")

        // Without WeChat the page is answered with -3 at once, the absence is logged, and the SDK
        // is never called.
        if (!InstallStateUtils.weChatInstalled()) {
            buildJSCallBack(callBackFunc, -3, "wx not install")
            H5LogTrack.reportH5Log(mutableMapOf<String, Any>().apply {
                put("pay_platform_stage", "h5_cashier_call_wechat_not_install")
                put("stage_param", JSONObject().apply {
                    put("wechat_use_type", "native")
                }.toString())
            })
            return
        }

        H5LogTrack.reportH5Log(mutableMapOf<String, Any>().apply {
            put("pay_platform_stage", "cashier_call_wechat_install_state")
            put("stage_param", JSONObject().apply {
                put("wechat_use_type", "native")
                put("cashier_type", "h5")
                // isWXAppInstalled on a null wxApi yields the text "null", so the log can tell a
                // missing API object apart from a false result.
                put("wechat_api_is_null", (LasionConfig.wxApi == null).toString())
                put(
                    "wechat_api_real_wx_app_install_result",
                    LasionConfig.wxApi?.isWXAppInstalled.toString()
                )
                put("wechat_api_real_wx_app_version", InstallStateUtils.getWechatAppVersionInfo())
            }.toString())
        })

        ThirdSDKRepository.startWeChatPay(
            data, object : IThirdPayCallBack {
                override fun onSuccess(msg: String?, data: String?) {
                    buildJSCallBack(callBackFunc, 0, "$msg\n$data")
                }

                override fun onFailed(type: String, code: String?, msg: String?, data: String?) {
                    buildJSCallBack(
                        callBackFunc, -1, "$msg\n$data", buildThirdPayFailedData(
                            type, code ?: "", msg ?: "", WeChatSDKPayErrorTip.toTip(code ?: "")
                        )
                    )
                }

                override fun onCancel(msg: String?, data: String?) {
                    buildJSCallBack(callBackFunc, -2, "$msg\n$data")
                }
            })
    }

    fun startSDKPay(data: String?, callBackFunc: String?) {
        LasionLog.d("startSDKPay $data |$callBackFunc")
        try {
            // Null data becomes an empty string, which JSONObject rejects with JSONException; the
            // catch below logs it and no callback reaches the page.
            val json = JSONObject(data ?: "")
            val payPlat = json.optString("pay_plat")
            val payType = json.optString("pay_type")
            val params = json.optString("params")
            val url = json.optString("url")
            // optString returns an empty string for any missing key, so an absent url or
            // pay_ability simply fails the H5 test below.
            val payAbility = json.optString("pay_ability")

            H5LogTrack.reportH5Log(mutableMapOf<String, Any>().apply {
                put("pay_platform_stage", "h5_cashier_call_pay")
                put("stage_param", json)
            })

            // Cleared first so that non-WeChat payments leave the use type empty instead of
            // keeping the value from an earlier WeChat payment.
            EventTrack.setWechatUseType("")

            when (RemoteRepository.getPayMethod(payPlat, payType)) {
                RemotePAYMethod.ALI_ALIPAY, RemotePAYMethod.ALI_PCREDIT -> {
                    startAliPay(params, callBackFunc)
                }

                RemotePAYMethod.WECHAT_WECHAT -> {
                    // H5 pay when a url is given and the ability is H5_PAY, otherwise app pay with params
                    if (url.isNotEmpty() && payAbility == RemotePAYAbility.H5_PAY.value) {
                        startH5WechatPay(url, callBackFunc)
                        EventTrack.setWechatUseType("h5_pay")
                    } else {
                        startWeChatPay(params, callBackFunc)
                        EventTrack.setWechatUseType("app_pay")
                    }
                }

                else -> {
                    // No callback is built for an unknown channel, so the page gets no answer for
                    // this request.
                    LasionLog.w("startSDKPay unsupported channel")
                }
            }
        } catch (e: JSONException) {
            LasionLog.w("startSDKPay json error:${e.message}", e)
        }
    }

    /**
     * Mirrors startWeChatPay, but opens a web URL and maps failure codes with
     * WeChatH5PayPayErrorTip; the logs tag the path as "h5".
     */
    private fun startH5WechatPay(wechatUrl: String, callBackFunc: String?) {
        LasionLog.d("startH5WechatPay $wechatUrl |$callBackFunc")
        if (!InstallStateUtils.weChatInstalled()) {
            buildJSCallBack(callBackFunc, -3, "wx not install")
            H5LogTrack.reportH5Log(mutableMapOf<String, Any>().apply {
                put("pay_platform_stage", "h5_cashier_call_wechat_not_install")
                put("stage_param", JSONObject().apply {
                    put("wechat_use_type", "h5")
                }.toString())
            })
            return
        }

        H5LogTrack.reportH5Log(mutableMapOf<String, Any>().apply {
            put("pay_platform_stage", "cashier_call_wechat_install_state")
            put("stage_param", JSONObject().apply {
                put("wechat_use_type", "h5")
                put("cashier_type", "h5")
                put("wechat_api_is_null", (LasionConfig.wxApi == null).toString())
                put(
                    "wechat_api_real_wx_app_install_result",
                    LasionConfig.wxApi?.isWXAppInstalled.toString()
                )
                put("wechat_api_real_wx_app_version", InstallStateUtils.getWechatAppVersionInfo())
            }.toString())
        })

        ThirdSDKRepository.startWeChatPayWithWeb(
            wechatUrl, object : IThirdPayCallBack {
                override fun onSuccess(msg: String?, data: String?) {
                    buildJSCallBack(callBackFunc, 0, "$msg\n$data")
                }

                override fun onFailed(type: String, code: String?, msg: String?, data: String?) {
                    buildJSCallBack(
                        callBackFunc, -1, "$msg\n$data", buildThirdPayFailedData(
                            type, code ?: "", msg ?: "", WeChatH5PayPayErrorTip.toTip(code ?: "")
                        )
                    )
                }

                override fun onCancel(msg: String?, data: String?) {
                    buildJSCallBack(callBackFunc, -2, "$msg\n$data")
                }
            }
        )
    }

    fun fragmentOnResume() {
        LasionLog.d("fragmentOnResume")
        // Uses a fixed callback name instead of one from the page; code 0 and a null msg produce
        // {"retcode":0,"message":""}.
        buildJSCallBack("MiHoYoNativeResume", 0)
    }

    fun getVersion(data: String?, callBackFunc: String?) {
        LasionLog.d("getVersion $data |$callBackFunc")
        val json = JSONObject()
        try {
            // The version is a constant, so the page always gets the same value; the broad catch
            // only guards the JSON put.
            json.put("version", "2.55.0")
            buildJSCallBack(callBackFunc, 0, "获取版本号成功", json)
        } catch (e: Exception) {
            LasionLog.w("getVersion error:${e.message}", e)
        }
    }

    fun getInstallPlatform(data: String?, callBackFunc: String?) {
        LasionLog.d("getInstallPlatform $data |$callBackFunc")
        val json = JSONObject()
        try {
            // Lists only the installed apps; with neither installed the page still gets success
            // with an empty platform array.
            val array = JSONArray()
            if (InstallStateUtils.aliPayInstalled()) {
                array.put("MiHoYoAlipay")
            }
            if (InstallStateUtils.weChatInstalled()) {
                array.put("MiHoYoWXpay")
            }
            json.put("platform", array)
            buildJSCallBack(callBackFunc, 0, "获取支付平台成功", json)
        } catch (e: Exception) {
            LasionLog.w("getInstallPlatform error:${e.message}", e)
        }
    }

    fun closeWebView(data: String?, callBackFunc: String?) {
        LasionLog.d("closeWebView $data |$callBackFunc")
        // Only signals the host through cashierClose; the callback name is not used and the page
        // gets no reply.
        cashierClose.postValue(true)
    }

    fun trackEvent(data: String?, callBackFunc: String?) {
        // Events are dropped once the load deadline has fired, and null data is ignored after
        // logging.
        if (loadError.value == true) {
            LasionLog.d("trackEvent but loadError true")
            return
        }
        LasionLog.d("trackEvent $data |$callBackFunc")
        data ?: return
        EventTrack.reportEventFromJs(data)
    }

    fun receivePayResult(data: String?, callBackFunc: String?) {
        LasionLog.d("receivePayResult $data |$callBackFunc")
        try {
            val json = JSONObject(data ?: "")
            // A missing or non-numeric code becomes 5100, so {"message":"x"} leads to
            // callBackResultFailed(5100, "x") and only an explicit code 0 counts as success.
            val code = json.optInt("code", 5100)
            val msg = json.optString("message")
            // The lambda captures code and msg now but runs only when the host invokes it.
            payResultFunc.postValue {
                if (code == 0) {
                    CashierConfig.callBackResultSuccess()
                } else {
                    CashierConfig.callBackResultFailed(code, msg)
                }
            }
        } catch (e: JSONException) {
            LasionLog.w("receivePayResult parse error ${e.message}", e)
        }
    }

    fun getStorageItem(data: String?, callBackFunc: String?) {
        LasionLog.d("getStorageItem $data |$callBackFunc")
        // The raw data string is handed to LocalRepository as is, and whatever it returns becomes
        // the data field with retcode 0.
        buildJSCallBack(
            callBackFunc, 0, "get storage item success", LocalRepository.jsGetCachedValue(data)
        )
    }

    fun setStorageItem(data: String?, callBackFunc: String?) {
        LasionLog.d("setStorageItem $data |$callBackFunc")
        try {
            val json = JSONObject(data ?: "")
            // A missing key or value becomes an empty string before saving; no callback is sent
            // either way.
            val key = json.optString("key")
            val value = json.optString("value")
            LocalRepository.jsSaveValue(key, value)
        } catch (e: JSONException) {
            LasionLog.w("setStorageItem exception:${e.message}", e)
        }
    }

    fun removeStorageItem(data: String?, callBackFunc: String?) {
        LasionLog.d("removeStorageItem $data |$callBackFunc")
        LocalRepository.jsRemoveValue(data)
    }

    /**
     * Builds {"retcode":code,"message":msg or "","data":data if not null}; for example code -2
     * with callback cb gives cb({"retcode":-2,"message":"…"}).
     */
    private fun buildJSCallBack(
        callBackFunc: String?, code: Int, msg: String? = null, data: Any? = null
    ) {
        LasionLog.d("buildJSCallBack $callBackFunc |$code |$msg")
        try {
            val obj = JSONObject()
            obj.put("retcode", code)
            obj.put("message", msg ?: "")
            data?.let {
                obj.put("data", it)
            }
            val jsCallBackStr = "$callBackFunc($obj)"
            // Each result is posted as its own runnable calling setValue, so back-to-back
            // callbacks are delivered one by one instead of being merged as pending postValue
            // values would be.
            mainThreadHandler.post {
                loadJsFunction.value = jsCallBackStr
            }
        } catch (e: JSONException) {
            LasionLog.w("buildJSCallBack error：${e.message}")
        }
    }


    /**
     * notice holds the user-facing hint from the matching error-tip mapper; all four fields are
     * always present, with empty strings for null inputs.
     */
    private fun buildThirdPayFailedData(
        type: String, code: String, msg: String, notice: String = ""
    ) = JSONObject().apply {
        put("type", type)
        put("fail_code", code)
        put("error_msg", msg)
        put("notice", notice)
    }.toString()

    override fun onCleared() {
        super.onCleared()
        LasionLog.d("onCleared")
        // Disposing stops a pending deadline from posting loadError after teardown; clear releases
        // what ThirdSDKRepository holds for this cashier.
        timerSub?.dispose()
        ThirdSDKRepository.clear()
    }

}
