/*
 * Starts a payment in one of three ways. For Alipay, the blocking payV2 runs on a worker thread
 * and its result is posted to the main thread. For WeChat in the app, a PayReq is sent and the
 * answer arrives later in onResp, which finds the caller through the one stored callback. For
 * WeChat's web pay, WeChat is opened with the URL and success is reported as soon as it starts.
 * That stored callback is the only shared state: it is set before sending and cleared on an
 * answer, on a send failure or by clear().
 */
package com.landaren.sdk.payplatform.cashier.repository

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.PayTask
import com.landaren.sdk.payplatform.LasionConfig
import com.landaren.sdk.payplatform.utils.ContextUtils
import com.landaren.sdk.payplatform.utils.LasionLog
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Hands a payment to the pay apps' SDKs (Alipay, WeChat, WeChat's web pay) and tells the caller
 * their answer on the main thread.
 */
object ThirdSDKRepository : IWXAPIEventHandler {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds one pending WeChat app payment; a new request replaces it.
     */
    private var weChatCallback: IThirdPayCallBack? = null

    /** data is the order string the Alipay SDK takes; 9000 is paid, 6001 cancelled. */
    fun startAliPay(data: String?, callback: IThirdPayCallBack) {
        // The Alipay SDK needs an Activity. Without one the call fails at once with "4000" on the
        // calling thread.
        val activity = ContextUtils.context as? Activity
            ?: return callback.onFailed("alipay", "4000", "no activity", null)
        // payV2 blocks until the user finishes, so it runs on its own thread.
        thread(name = "lasion-alipay") {
            val result = PayTask(activity).payV2(data, true)
            val status = result["resultStatus"]
            LasionLog.d("alipay result $result")
            main.post {
                // Any other status, for example "8000" or a missing one, goes to onFailed with
                // that status.
                when (status) {
                    "9000" -> callback.onSuccess(result["memo"], result["result"])
                    "6001" -> callback.onCancel(result["memo"], result["result"])
                    else -> callback.onFailed("alipay", status, result["memo"], result["result"])
                }
            }
        }
    }

    /** data is the JSON of WeChat's pay request (appid, partnerid, prepayid, package, noncestr, timestamp, sign). */
    fun startWeChatPay(data: String?, callback: IThirdPayCallBack) {
        val context = ContextUtils.context ?: return callback.onFailed("wechat", "-1", "no context", null)
        val json = runCatching { JSONObject(data ?: "") }.getOrNull()
            ?: return callback.onFailed("wechat", "-1", "pay params invalid", data)
        val req = PayReq().apply {
            // When the JSON has no appid, the configured weChatAppId is used.
            appId = json.optString("appid", LasionConfig.weChatAppId)
            partnerId = json.optString("partnerid")
            // An empty prepayid is sent as null.
            prepayId = json.optString("prepayid").ifEmpty { null }
            packageValue = json.optString("package")
            nonceStr = json.optString("noncestr")
            timeStamp = json.optString("timestamp")
            sign = json.optString("sign")
        }
        // The API is made once, with the first request's app id, and is then reused from
        // LasionConfig for later requests.
        val api = LasionConfig.wxApi ?: WXAPIFactory.createWXAPI(context, req.appId).also { LasionConfig.wxApi = it }
        // Stored before sending, so onResp can find it; if sendReq returns false it is cleared and
        // the failure is reported here.
        weChatCallback = callback
        if (!api.sendReq(req)) {
            weChatCallback = null
            callback.onFailed("wechat", "-1", "send request failed", data)
        }
    }

    /** Opens WeChat's web pay page in WeChat; whether it was paid the cashier learns by checking the order. */
    fun startWeChatPayWithWeb(url: String, callback: IThirdPayCallBack) {
        val context = ContextUtils.context ?: return callback.onFailed("wechat_h5", "-1", "no context", url)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.tencent.mm")
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            // Success here only means WeChat opened the page. If WeChat is not installed, the
            // exception goes to onFailed.
            callback.onSuccess("web pay opened", url)
        } catch (e: Exception) {
            callback.onFailed("wechat_h5", "-1", e.message, url)
        }
    }

    /** WeChat's answer, handed on by the app's WXPayEntryActivity. */
    override fun onResp(resp: BaseResp) {
        // An answer with no pending callback is ignored; the callback is cleared before use, so
        // each request is answered at most once.
        val callback = weChatCallback ?: return
        weChatCallback = null
        when (resp.errCode) {
            // In WeChat's codes 0 is paid and -2 cancelled; any other code fails, with the code as
            // a string.
            0 -> callback.onSuccess(resp.errStr, null)
            -2 -> callback.onCancel(resp.errStr, null)
            else -> callback.onFailed("wechat", resp.errCode.toString(), resp.errStr, null)
        }
    }

    /**
     * Requests that come from WeChat are ignored.
     */
    override fun onReq(req: BaseReq) {}

    fun clear() {
        // Afterwards a late WeChat answer finds no callback and is dropped.
        weChatCallback = null
    }
}
