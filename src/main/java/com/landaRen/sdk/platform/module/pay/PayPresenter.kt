/*
 * Drives a purchase from order creation through Alipay or WeChat Pay to a result reported on
 * PayActivity. createOrder sends the order through PayModel. On success, executePayLimit may first
 * show a spending-limit alert, then dealCreateOrderMsg either runs Alipay in an AsyncTask or loads
 * the WeChat order page in a WebView. For WeChat, startCheck polls checkOrder about once a second
 * through mHandler until a final status arrives or the 30-second TimeCount ends, and needCallback
 * lets only the first outcome reach the activity. onDestroy cancels the timer, the pending poll,
 * the WebView and the Alipay task.
 */
package com.landaRen.sdk.platform.module.pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.webkit.WebView
import com.alipay.sdk.app.PayTask
import com.torvinor.module.platform.CommonPresenter
import com.torvinor.module.platform.CommonUIManager
import com.torvinor.module.platform.TokenInvalidAction
import com.torvinor.module.platform.http.ProgressSubscriber
import com.torvinor.module.platform.http.SimpleSubscriber
import com.torvinor.module.platform.trace.MDKTracker
import com.torvinor.openapi.ComboApplication
import com.landaRen.sdk.platform.MDKInternal
import com.landaRen.sdk.platform.MiHoYoSDKProxy
import com.landaRen.sdk.platform.common.mvp.BaseMvpPresenter
import com.landaRen.sdk.platform.common.utils.MDKTools
import com.landaRen.sdk.platform.config.MDKConfig
import com.landaRen.sdk.platform.entity.CreateOrderEntity
import com.landaRen.sdk.platform.entity.PayCheckOrderEntity
import com.landaRen.sdk.platform.module.kibana.MDKKibanaReport
import com.landaRen.sdk.platform.module.passport.MDKAccountManager
import com.landaRen.sdk.platform.module.web.webclient.WXPayWebClient
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.PreferenceTools
import com.landaRen.support.utils.StringUtils
import com.landaRen.support.view.WebViewManager
import com.landaren.combo.AlertActivity
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.BaseActivityComboUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.support.ToastUtils
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Presenter bound to PayActivity (mActivity) and a new PayModel (mModel) through BaseMvpPresenter.
 * Every network subscription it opens is added to compositeSubscription.
 */
class PayPresenter(activity: PayActivity) : BaseMvpPresenter<PayActivity, PayModel>(activity, PayModel()) {

    companion object {

        @JvmField
        var m__m: RuntimeDirector? = null

    }

    /**
     * Backing field for mHandler, assigned once in init.
     */
    private lateinit var handler: Handler

    var mHandler: Handler
        get() {
            var runtimeDirector = PayPresenter.m__m
            // Index 0 serves reads and index 1 serves writes. The explicit isInitialized check
            // throws the same UninitializedPropertyAccessException a plain lateinit read would, so
            // reading before init fails the usual way.
            return if (runtimeDirector?.isRedirect(0)
                            ?: false
            ) runtimeDirector?.invocationDispatch(0, this, *arrayOfNulls<Any>(0)) as Handler else if (!this::handler.isInitialized)
                throw UninitializedPropertyAccessException("lateinit property mHandler has not been initialized") else
                handler
        }
        set(handler) {
            var runtimeDirector = PayPresenter.m__m
            if (runtimeDirector?.isRedirect(1) ?: false) {
                runtimeDirector?.invocationDispatch(1, this, handler)
            } else {
                this.handler = handler
            }
        }

    /**
     * Holds only the most recent poll Runnable posted by startAgain, so onDestroy and
     * TimeCount.onFinish can remove it from mHandler. Each new poll replaces the stored reference;
     * earlier ones are not kept.
     */
    var runnable: Runnable? = null
        get() {
            var runtimeDirector = PayPresenter.m__m
            return if (runtimeDirector?.isRedirect(4) ?: false) runtimeDirector?.invocationDispatch(4, this, *arrayOfNulls<Any>(0)) as Runnable? else field
        }
        set(runnable) {
            var runtimeDirector = PayPresenter.m__m
            if (runtimeDirector?.isRedirect(5) ?: false) {
                runtimeDirector?.invocationDispatch(5, this, runnable)
            } else {
                field = runnable
            }
        }

    /**
     * Null until startWxPay obtains it from WebViewManager. onDestroy hands it back to
     * WebViewManager.onDestroy, even when it is still null.
     */
    var webview: WebView? = null
        get() {
            var runtimeDirector = PayPresenter.m__m
            return if (runtimeDirector?.isRedirect(2) ?: false) runtimeDirector?.invocationDispatch(2, this, *arrayOfNulls<Any>(0)) as WebView? else field
        }
        set(webview) {
            var runtimeDirector = PayPresenter.m__m
            if (runtimeDirector?.isRedirect(3) ?: false) {
                runtimeDirector?.invocationDispatch(3, this, webview)
            } else {
                field = webview
            }
        }

    /**
     * Thirty-second window with one-second ticks, built in init. startCheck restarts it for each
     * WeChat result check.
     */
    private lateinit var timer: TimeCount
    /**
     * Order number from the last successful createOrder. dealCreateOrderMsg sets it; checkRequest
     * queries it and the success callbacks report it.
     */
    private var orderNo: String? = null
    /**
     * Kept only so onDestroy can cancel a running Alipay call.
     */
    private var asyncTask: AliPayAsyncTask? = null
    /**
     * Set true by TimeCount.onFinish so startAgain stops scheduling polls; startCheck resets it to
     * false for a new check.
     */
    private var checkTimeUp = false

    init {
        timer = TimeCount(30000, 1000)
        // Bound to the main looper, so the posted createOrderFinish calls and the delayed polls
        // run on the UI thread whatever thread the subscriber callbacks use.
        mHandler = Handler(Looper.getMainLooper())
    }

    /**
     * 创建订单
     * @param payPlat 支付方式
     */
    fun createOrder(gameOrderId: String?, payPlat: Int,
                    currency: String?, amount: Int,
                    productId: String?, productName: String?,
                    productDesc: String?, notifyUrl: String?, expend: String?, isHuaBei: Boolean, progressShow: Boolean = false,
                    priceTier: String?, goodsPlat: String?, bizMeta: String?) {
        var runtimeDirector = PayPresenter.m__m
        if (runtimeDirector?.isRedirect(6) ?: false) {
            runtimeDirector?.invocationDispatch(6, this, *arrayOf<Any?>(gameOrderId, payPlat, currency, amount, productId, productName, productDesc, notifyUrl, expend, isHuaBei, progressShow, priceTier, goodsPlat, bizMeta))
        } else {
            // Channel string sent to the server. Values 1 and 3 both become "alipay", 2 becomes
            // "weixin", and any other value also falls back to "alipay". Huabei is told apart
            // later by passing "pcredit" instead of an empty string. dealCreateOrderMsg only
            // starts a payment for 1, 2 or 3.
            val payChannel = when (payPlat) {
                1 -> "alipay"
                2 -> "weixin"

                // 支付宝花呗
                3 -> "alipay"

                else -> "alipay"
            }
            // Logs every argument except bizMeta and progressShow.
            LogUtils.d(hashMapOf("pay_report" to
                    "create order gameOrderId : $gameOrderId, payPlat : $payPlat, currency : $currency, " +
                    "amount : $amount , productId : $productId, productName : $productName, productDesc : $productDesc, " +
                    "notifyUrl: $notifyUrl, expend:$expend, isHuaBei: $isHuaBei, priceTier:$priceTier, goodsPlat:$goodsPlat").toString())

            val mSubscriber: SimpleSubscriber<CreateOrderEntity>
            // With progressShow, a ProgressSubscriber shows a waiting dialog with the "pay_turn"
            // text and the pay-way choice is locked until an error or the Alipay result unlocks
            // it. Without it, a plain SimpleSubscriber is used and nothing is locked or dismissed.
            if (progressShow) {
                mActivity.setNoPayWayLocked(true)
                mSubscriber = object : ProgressSubscriber<CreateOrderEntity>() {
                    override fun call(t: CreateOrderEntity?) {
                        var runtimeDirector = PayPresenter.m__m
                        if (runtimeDirector?.isRedirect(0) ?: false) {
                            runtimeDirector?.invocationDispatch(0, this, *arrayOf<Any?>(t))
                        } else {
                            // executePayLimit either runs dealCreateOrderMsg at once or defers it
                            // until the user confirms the limit alert.
                            executePayLimit(payPlat, t) { dealCreateOrderMsg(payPlat, isHuaBei, t) }
                        }
                    }

                    override fun showToast(msg: String?) {
                        var runtimeDirector = PayPresenter.m__m
                        if (runtimeDirector?.isRedirect(2) ?: false) {
                            runtimeDirector?.invocationDispatch(2, this, *arrayOf<Any?>(msg))
                        } else {
                            ToastUtils.show(msg)
                        }
                    }

                    override fun getNoticeText(): String {
                        var runtimeDirector = PayPresenter.m__m
                        return if (runtimeDirector?.isRedirect(3) ?: false) runtimeDirector?.invocationDispatch(3, this, *arrayOfNulls<Any>(0)) as String else MDKTools.getString("pay_turn")
                    }

                    override fun onError(e: Throwable?) {
                        var runtimeDirector = PayPresenter.m__m
                        if (runtimeDirector?.isRedirect(1) ?: false) {
                            runtimeDirector?.invocationDispatch(1, this, *arrayOf<Any?>(e))
                        } else {
                            // For a non-API error the safe call yields null, so fail_code is
                            // traced as the text "null".
                            val exception = e as? APIException
                            val status = exception?.code.toString()
                            MDKTracker.tracePay(payPlat, 8, hashMapOf("fail_code" to status))
                            MDKKibanaReport.payModuleKibanaReport("pay_create_order", mapOf("msg" to "create order failed", "error_msg" to "$e"))
                            // Unlocked before the error is classified, so every branch below
                            // leaves the pay-way choice usable again.
                            mActivity.setNoPayWayLocked(false)
                            if (e is APIException) {
                                // AI or pay-risk rejection: the dialog is dismissed, the server's
                                // describe text is shown in an alert, and createOrderFinish is
                                // posted to the main thread. The return skips super.onError.
                                if (e.isAi || e.isPayRisk) {
                                    super.dismissDialog() // 关闭等待框
                                    CommonUIManager.showDefaultNativeAlert(e.describe, MDKTools.getString("tips_ok"), true)
                                    mHandler.post {
                                        var runtimeDirector = PayPresenter.m__m
                                        if (runtimeDirector?.isRedirect(4) ?: false) {
                                            runtimeDirector?.invocationDispatch(4, null, *arrayOf<Any>(this@PayPresenter))
                                        } else {
                                            this@PayPresenter.mActivity.createOrderFinish()
                                        }
                                    }
                                    return
                                } else if (e.isGoodsPlatformError) {
                                    super.dismissDialog() // 关闭等待框
                                    PayManager.getInstance().callback(payPlat, null, null, e.describe, null, e.getCode())
                                    if (!(mActivity.sdkActivity.isFinishing || mActivity.sdkActivity.isDestroyed)) {
                                        mActivity.sdkActivity.finish()
                                    }
                                    return
                                } else if (tokenInvalidCheck(e)) {
                                    super.dismissDialog() // 关闭等待框
                                    return
                                }
                            }
                            // Any other error, including non-API ones, gets the subscriber's
                            // default handling and then createOrderFinish on the main thread.
                            super.onError(e)
                            mHandler.post {
                                var runtimeDirector = PayPresenter.m__m
                                if (runtimeDirector?.isRedirect(5) ?: false) {
                                    runtimeDirector?.invocationDispatch(5, null, *arrayOf<Any>(this@PayPresenter))
                                } else {
                                    this@PayPresenter.mActivity.createOrderFinish()
                                }
                            }
                        }
                    }
                }
            } else {
                // Same classification as the progress path, but no dialog to dismiss and no unlock
                // call.
                mSubscriber = object : SimpleSubscriber<CreateOrderEntity>() {
                    override fun call(t: CreateOrderEntity?) {
                        var runtimeDirector = PayPresenter.m__m
                        if (runtimeDirector?.isRedirect(0) ?: false) {
                            runtimeDirector?.invocationDispatch(0, this, *arrayOf<Any?>(t))
                        } else {
                            executePayLimit(payPlat, t) { dealCreateOrderMsg(payPlat, isHuaBei, t) }
                        }
                    }

                    override fun showToast(msg: String?) {
                        var runtimeDirector = PayPresenter.m__m
                        if (runtimeDirector?.isRedirect(2) ?: false) {
                            runtimeDirector?.invocationDispatch(2, this, *arrayOf<Any?>(msg))
                        } else {
                            ToastUtils.show(msg)
                        }
                    }

                    override fun onError(e: Throwable?) {
                        var runtimeDirector = PayPresenter.m__m
                        if (runtimeDirector?.isRedirect(1) ?: false) {
                            runtimeDirector?.invocationDispatch(1, this, *arrayOf<Any?>(e))
                        } else {
                            val exception = e as? APIException
                            val status = exception?.code.toString()
                            MDKTracker.tracePay(payPlat, 8, hashMapOf("fail_code" to status))
                            MDKKibanaReport.payModuleKibanaReport("pay_create_order", mapOf("msg" to "create order failed", "error_msg" to "$e"))
                            if (e is APIException) {
                                if (e.isAi || e.isPayRisk) {
                                    CommonUIManager.showDefaultNativeAlert(e.describe, MDKTools.getString("tips_ok"), true)
                                    mHandler.post {
                                        var runtimeDirector = PayPresenter.m__m
                                        if (runtimeDirector?.isRedirect(3) ?: false) {
                                            runtimeDirector?.invocationDispatch(3, null, *arrayOf<Any>(this@PayPresenter))
                                        } else {
                                            this@PayPresenter.mActivity.createOrderFinish()
                                        }
                                    }
                                    return
                                } else if (e.isGoodsPlatformError) {
                                    PayManager.getInstance().callback(payPlat, null, null, e.describe, null, e.getCode())
                                    if (!(mActivity.sdkActivity.isFinishing || mActivity.sdkActivity.isDestroyed)) {
                                        mActivity.sdkActivity.finish()
                                    }
                                    return
                                } else if (tokenInvalidCheck(e)) {
                                    return
                                }
                            }
                            super.onError(e)
                            mHandler.post {
                                var runtimeDirector = PayPresenter.m__m
                                if (runtimeDirector?.isRedirect(4) ?: false) {
                                    runtimeDirector?.invocationDispatch(4, null, *arrayOf<Any>(this@PayPresenter))
                                } else {
                                    this@PayPresenter.mActivity.createOrderFinish()
                                }
                            }
                        }
                    }
                }
            }

            // Region is fixed to "CHN" and deviceId comes from the game config. Note the argument
            // order: priceTier is passed before expend, unlike createOrder's own parameter list.
            mModel.createOrder(MDKConfig.getInstance().getGameConfig().deviceId, "CHN", gameOrderId, payChannel, if (isHuaBei) "pcredit" else "", currency, amount, productId, productName, productDesc, notifyUrl, priceTier, expend, goodsPlat, bizMeta)
                    .subscribe(mSubscriber).also { compositeSubscription.add(it) }
        }
    }

    /**
     * Returns true only for isTokenInvalidWhenPay, and callers treat true as already handled and
     * stop. In that case it clears the logged-in passport account when passport is open, then runs
     * TokenInvalidAction, whose callback finishes the SDK activity.
     */
    private fun tokenInvalidCheck(e: APIException): Boolean {
        var runtimeDirector = PayPresenter.m__m
        return if (runtimeDirector?.isRedirect(7) ?: false) runtimeDirector?.invocationDispatch(7, this, *arrayOf<Any>(e)) as Boolean
        else if (e.isTokenInvalidWhenPay) {
            if (MDKInternal.isOpenPassport()) MDKInternal.passportPlatform()?.clearLoggedAccount()
            TokenInvalidAction.invoke(mActivity.getSdkActivity(), e.describe) {
                var runtimeDirector = PayPresenter.m__m
                if (runtimeDirector?.isRedirect(0) ?: false) runtimeDirector?.invocationDispatch(0, this, *arrayOfNulls<Any>(0))
                else mActivity.getSdkActivity()?.finish()
            }
            true
        } else false
    }

    /**
     * 订单金额达到提醒额度时弹出限额提示，用户确认后继续支付流程
     */
    private fun executePayLimit(payPlat: Int, t: CreateOrderEntity?, continuePayFlow: () -> Unit) {
        var runtimeDirector = PayPresenter.m__m
        if (runtimeDirector?.isRedirect(8) ?: false) runtimeDirector?.invocationDispatch(8, this, *arrayOf<Any?>(payPlat, t, continuePayFlow))
        else if (!TextUtils.isEmpty(t?.noticeAmount) && t?.noticeAmount != "0") {
            // noticeAmount is inserted into the "pay_limit_amount_tips" template.
            var tips = StringUtils.safeFormat(MDKTools.getString("pay_limit_amount_tips"), t?.noticeAmount)
            // Registers the default implementation of "Common.AlertNative" before the alert is
            // requested. show launches AlertActivity from the current activity with NEW_TASK and
            // CLEAR_TOP. closeActivity finishes that activity and then records the "no more today"
            // choice through updatePayLimitRecord.
            ReplaceableUIManager.registerDefaultInterfaceImpl(object : BaseActivityComboUIEvent<CommonPresenter>("Common.AlertNative") {
                override fun getLifecyclePresenter(): CommonPresenter {
                    var runtimeDirector = PayPresenter.m__m
                    return if (runtimeDirector?.isRedirect(0) ?: false) runtimeDirector?.invocationDispatch(0, this, *arrayOfNulls<Any>(0)) as CommonPresenter
                    else CommonPresenter(interfaceId)
                }

                override fun show() {
                    var runtimeDirector = PayPresenter.m__m
                    if (runtimeDirector?.isRedirect(1) ?: false) {
                        runtimeDirector?.invocationDispatch(1, this, *arrayOfNulls<Any>(0))
                    } else {
                        val currentActivity = ComboApplication.getCurrentActivity()
                        val intent = Intent(currentActivity as Context, AlertActivity::class.java)
                        intent.putExtra("ALTER_CLASS", "Common.AlertNative")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(currentActivity, intent)
                    }
                }

                override fun closeActivity(activity: Activity) {
                    var runtimeDirector = PayPresenter.m__m
                    if (runtimeDirector?.isRedirect(2) ?: false) {
                        runtimeDirector?.invocationDispatch(2, this, activity)
                    } else {
                        activity.finish()
                        updatePayLimitRecord()
                    }
                }
            })
            // The checkbox is offered only when the entity's showCheckBox is true; a null entity
            // means false.
            CommonUIManager.showNativeAlert(tips, MDKTools.getString("continue_pay"), MDKTools.getString("no_more_interruptions_today"), t?.showCheckBox ?: false, true, object : CommonUIManager.IAlertAction {
                override fun onConfirmButtonClick(jsonObject: JSONObject?, normalCallback: INormalCallback?) {
                    var runtimeDirector = PayPresenter.m__m
                    if (runtimeDirector?.isRedirect(1) ?: false) {
                        runtimeDirector?.invocationDispatch(1, this, *arrayOf<Any?>(jsonObject, normalCallback))
                    } else {
                        ReplaceableUIManager.closeUserInterface("Common.AlertNative")
                        // For WeChat only, the activity is told not to destroy its WebView for
                        // this pay-limit interruption before the payment continues.
                        if (payPlat == 2) {
                            mActivity.setSkipWebViewDestroyDueToPayLimit(true)
                        }

                        continuePayFlow()
                        // The checkbox state is read after continuePayFlow has started and traced
                        // as 4 when checked or 3 otherwise.
                        MDKTracker.traceRestriction(1, if (ReplaceableUIManager.getInterfaceEvent("Common.AlertNative").elementsManager().getElement("Common.AlertNative.CheckBox").isChecked) 4 else 3)
                    }
                }

                override fun onCloseButtonClick(jsonObject: JSONObject?, normalCallback: INormalCallback?) {
                    var runtimeDirector = PayPresenter.m__m
                    if (runtimeDirector?.isRedirect(0) ?: false) {
                        runtimeDirector?.invocationDispatch(0, this, *arrayOf<Any?>(jsonObject, normalCallback))
                    } else {
                        // Closing the alert ends the flow without paying: the order UI is finished
                        // and a cancel is reported for this platform. onBackPressed below does the
                        // same but reports a different message.
                        ReplaceableUIManager.closeUserInterface("Common.AlertNative")
                        mActivity.createOrderFinish()
                        mActivity.payCancelOnlyCall(payPlat)
                        MDKKibanaReport.payModuleKibanaReport("pay_limit_notice", mapOf("msg" to "pay limit notice press close"))
                        MDKTracker.traceRestriction(1, 2)
                    }
                }

                override fun onBackPressed() {
                    var runtimeDirector = PayPresenter.m__m
                    if (runtimeDirector?.isRedirect(2) ?: false) {
                        runtimeDirector?.invocationDispatch(2, this, *arrayOfNulls<Any>(0))
                    } else {
                        ReplaceableUIManager.closeUserInterface("Common.AlertNative")
                        mActivity.createOrderFinish()
                        mActivity.payCancelOnlyCall(payPlat)
                        MDKKibanaReport.payModuleKibanaReport("pay_limit_notice", mapOf("msg" to "pay limit notice press back"))
                        MDKTracker.traceRestriction(1, 2)
                    }
                }
            })
            // Reported when the alert is requested, not when the user answers.
            MDKKibanaReport.payModuleKibanaReport("pay_limit_notice", mapOf("msg" to "pay limit notice show dialog"))
            MDKTracker.traceRestriction(1, 1)
        } else continuePayFlow()
    }

    /**
     * 勾选“今日不再提醒”后，记录当前用户当天已提醒过
     */
    private fun updatePayLimitRecord() {
        var runtimeDirector = PayPresenter.m__m
        if (runtimeDirector?.isRedirect(9) ?: false) runtimeDirector?.invocationDispatch(9, this, *arrayOfNulls<Any>(0))
        else if (ReplaceableUIManager.getInterfaceEvent("Common.AlertNative").elementsManager().getElement("Common.AlertNative.CheckBox").isChecked) {
            // Stored record is a JSON object under one preference key. Each key is a day string in
            // yyyyMMdd form, and its value is a JSON array of uids already notified that day.
            var todayString = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date(System.currentTimeMillis()))
            var uidString = PreferenceTools.getString(MDKConfig.getInstance().getActivity() as Context, "mihoyo_pay_limit_tips_key")
            var localRecordJSONObject = JSONObject()
            var todayTimeStampJSONArray = JSONArray()

            // Each parse step falls back on failure. Unreadable JSON leaves a fresh object. A
            // missing day key keeps the parsed object and its other days but starts a new array.
            // If the current uid is already listed, it returns early so no duplicate is added.
            if (!TextUtils.isEmpty(uidString)) {
                try {
                    localRecordJSONObject = JSONObject(uidString)
                    try {
                        todayTimeStampJSONArray = localRecordJSONObject.getJSONArray(todayString)
                        try {
                            for (k in 0 until todayTimeStampJSONArray.length()) {
                                if (todayTimeStampJSONArray.get(k) == MDKAccountManager.getCurrentAccount()?.uid) {
                                    return
                                }
                            }
                        } catch (e: JSONException) {
                            // ignore
                        }
                    } catch (e: JSONException) {
                        // ignore
                    }
                } catch (e: JSONException) {
                    // ignore
                }
            }

            try {
                // Appends the current uid to today's array, replaces the day entry, and saves the
                // whole object back. Days already stored are kept.
                todayTimeStampJSONArray.put(MDKAccountManager.getCurrentAccount()?.uid)
                localRecordJSONObject.put(todayString, todayTimeStampJSONArray)
                PreferenceTools.saveString(MDKConfig.getInstance().getActivity() as Context, "mihoyo_pay_limit_tips_key", localRecordJSONObject.toString())
            } catch (e: JSONException) {
                // ignore
            }
        }
    }

    fun dealCreateOrderMsg(payPlat: Int, isHuaBei: Boolean, t: CreateOrderEntity?) {
        var runtimeDirector = PayPresenter.m__m
        if (runtimeDirector?.isRedirect(10) ?: false) runtimeDirector?.invocationDispatch(10, this, *arrayOf<Any?>(payPlat, isHuaBei, t))
        else {
            // Stored before the payment starts so both the Alipay result and the WeChat polling
            // can report it.
            orderNo = t?.orderNo
            // The "pay_way" preference remembers the last method, but Huabei (3) never overwrites
            // it.
            if (payPlat != 3) {
                PreferenceTools.saveInt(mActivity.sdkActivity.applicationContext, "pay_way", payPlat)
            }
            // 2 loads the WeChat order URL, and 1 or 3 run Alipay with the isHuaBei flag. Any
            // other value starts nothing.
            when (payPlat) {
                2 -> startWxPay(t?.getEncodeOrder())
                3, 1 -> startAliPay(t?.encodeOrder, isHuaBei)
            }
        }
    }

    /**
     * 订单结果检查
     */
    fun startCheck() {
        var runtimeDirector = PayPresenter.m__m
        if (runtimeDirector?.isRedirect(11) ?: false) runtimeDirector?.invocationDispatch(11, this, *arrayOfNulls<Any>(0))
        else {
            // checkTimeUp is cleared before the timer starts so a stop left over from an earlier
            // check does not block the new one.
            checkTimeUp = false
            timer.start()
            checkRequest()
        }
    }

    private fun checkRequest() {
        var runtimeDirector = PayPresenter.m__m
        if (runtimeDirector?.isRedirect(12) ?: false) runtimeDirector?.invocationDispatch(12, this, *arrayOfNulls<Any>(0))
        else mModel.checkOrder(orderNo)
                .subscribe(object : SimpleSubscriber<PayCheckOrderEntity>() {
                    override fun showToast(msg: String?) {
                        var runtimeDirector = PayPresenter.m__m
                        if (runtimeDirector?.isRedirect(2) ?: false) {
                            runtimeDirector?.invocationDispatch(2, this, *arrayOf<Any?>(msg))
                        } else {
                            ToastUtils.show(msg)
                        }
                    }

                    override fun call(bean: PayCheckOrderEntity?) {
                        var runtimeDirector = PayPresenter.m__m
                        if (runtimeDirector?.isRedirect(0) ?: false) {
                            runtimeDirector?.invocationDispatch(0, this, *arrayOf<Any?>(bean))
                        } else {
                            // A null body counts as not yet settled and is polled again.
                            if (bean == null) {
                                startAgain()
                                return
                            }
                            when {
                                // Each final status cancels the timer and reports to the activity
                                // only if needCallback wins. Platform 2 is used throughout,
                                // because polling only serves WeChat.
                                bean.isSuccessful -> {
                                    timer.cancel()
                                    if (needCallback()) {
                                        mActivity.paySuccess(2, orderNo)
                                        MDKTracker.tracePay(2, 13, hashMapOf("order_no" to MiHoYoSDKProxy.getInstance().lastOrderId))
                                    }
                                }
                                bean.isCancel -> {
                                    timer.cancel()
                                    if (needCallback()) {
                                        mActivity.payCancel(2)
                                        MDKTracker.tracePay(2, 14, hashMapOf("order_no" to MiHoYoSDKProxy.getInstance().lastOrderId, "fail_code" to bean.status))
                                    }
                                }
                                bean.isFailed -> {
                                    timer.cancel()
                                    if (needCallback()) {
                                        mActivity.payFailed(2, "微信验单失败")
                                        MDKTracker.tracePay(2, 14, hashMapOf("order_no" to MiHoYoSDKProxy.getInstance().lastOrderId, "fail_code" to bean.status))
                                    }
                                }
                                bean.isTimeOut -> {
                                    timer.cancel()
                                    if (needCallback()) {
                                        mActivity.noResult()
                                        MDKTracker.tracePay(2, 14, hashMapOf("order_no" to MiHoYoSDKProxy.getInstance().lastOrderId, "fail_code" to bean.status))
                                    }
                                }
                                else -> startAgain()
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        var runtimeDirector = PayPresenter.m__m
                        if (runtimeDirector?.isRedirect(1) ?: false) {
                            runtimeDirector?.invocationDispatch(1, this, *arrayOf<Any?>(e))
                        } else {
                            // 账号在微信判断支付结果的时候给顶了，就需要清理该账号在本地的自动登录状态
                            if (!(e is APIException && tokenInvalidCheck(e))) {
                                startAgain()
                            }
                        }
                    }
                })
                .also { compositeSubscription.add(it) }
    }

    private fun startAgain() {
        var runtimeDirector = PayPresenter.m__m
        if (runtimeDirector?.isRedirect(13) ?: false) runtimeDirector?.invocationDispatch(13, this, *arrayOfNulls<Any>(0))
        else {
            // Once the 30-second window is over, no new poll is posted. Until then, polls run
            // about one second after each answer, plus request time.
            if (checkTimeUp) return
            val task = Runnable {
                var runtimeDirector = PayPresenter.m__m
                if (runtimeDirector?.isRedirect(18) ?: false) runtimeDirector?.invocationDispatch(18, null, *arrayOf<Any>(this@PayPresenter))
                else checkRequest()
            }
            // Only this latest runnable can be removed later.
            runnable = task
            mHandler.postDelayed(task, 1000)
        }
    }

    private fun startAliPay(data: String?, isHuaBei: Boolean) {
        var runtimeDirector = PayPresenter.m__m
        if (runtimeDirector?.isRedirect(14) ?: false) runtimeDirector?.invocationDispatch(14, this, *arrayOf<Any?>(data, isHuaBei))
        else {
            LogUtils.d("alipay $data")
            MDKKibanaReport.payModuleKibanaReport("pay_third_ali", mapOf("msg" to "start ali pay", "data" to data, "isHuaBei" to isHuaBei))
            // payV2 blocks, so it runs in the AsyncTask's background thread. The reference is kept
            // so onDestroy can cancel it.
            asyncTask = AliPayAsyncTask(isHuaBei).also {
                it.execute(data)
            }
        }
    }

    inner class AliPayAsyncTask(private val isHuaBei: Boolean) : AsyncTask<String, String, AliPayResult>() {

        override fun doInBackground(vararg params: String?): AliPayResult {
            var runtimeDirector = PayPresenter.m__m
            return if (runtimeDirector?.isRedirect(0) ?: false) runtimeDirector?.invocationDispatch(0, this, *arrayOf<Any?>(params)) as AliPayResult
            else {
                // Only the first parameter is used, and the returned result map is wrapped in
                // AliPayResult.
                val result = PayTask(mActivity.sdkActivity).payV2(params[0], true)
                LogUtils.d("ali result:" + result)
                AliPayResult(result)
            }
        }

        override fun onPostExecute(result: AliPayResult?) {
            var runtimeDirector = PayPresenter.m__m
            if (runtimeDirector?.isRedirect(1) ?: false) {
                runtimeDirector?.invocationDispatch(1, this, *arrayOf<Any?>(result))
            } else {
                super.onPostExecute(result)
                MDKKibanaReport.payModuleKibanaReport("pay_third_ali", mapOf("msg" to "ali pay finish", "data" to "$result"))
                // The order UI is finished and the pay-way choice unlocked before the null check,
                // so both happen even when no result arrives.
                mActivity.createOrderFinish()
                mActivity.setNoPayWayLocked(false)
                if (result == null) return
                mActivity.sdkActivity.setVisible(true)
                // Cancel and success are reported to the activity with platform 3 for Huabei or 1
                // otherwise. Any other outcome reaches the activity only through the trace, which
                // uses resultStatus or "" as fail_code.
                if (result.isCancel) {
                    mActivity.payCancel(if (isHuaBei) 3 else 1)
                } else if (result.isSuccess) {
                    mActivity.paySuccess(if (isHuaBei) 3 else 1, orderNo)
                }
                if (!result.isSuccess) MDKTracker.tracePay(if (isHuaBei) 3 else 1, 14, hashMapOf("order_no" to MiHoYoSDKProxy.getInstance().lastOrderId, "fail_code" to (result.resultStatus
                        ?: "")))
                else MDKTracker.tracePay(if (isHuaBei) 3 else 1, 13, hashMapOf("order_no" to MiHoYoSDKProxy.getInstance().lastOrderId))
            }
        }
    }

    /**
     * 微信支付
     */
    private fun startWxPay(url: String?) {
        var runtimeDirector = PayPresenter.m__m
        if (runtimeDirector?.isRedirect(15) ?: false) runtimeDirector?.invocationDispatch(15, this, *arrayOf<Any?>(url))
        else {
            MDKKibanaReport.payModuleKibanaReport("pay_third_wechat", mapOf("msg" to "start wx pay", "url" to url))
            // The WebView comes from WebViewManager with the application context, and
            // WXPayWebClient, given mActivity, handles its page loads.
            webview = WebViewManager.getInstance().getWebView(mActivity.sdkActivity.applicationContext)

            webview?.apply { webViewClient = WXPayWebClient(mActivity) }

            val extraHeaders: MutableMap<String, String?> = HashMap()
            // The order URL is loaded with this Referer header. A null url throws
            // NullPointerException at the !! below.
            extraHeaders["Referer"] = "https://pay.example"
            webview?.loadUrl(url!!, extraHeaders)
        }
    }

    override fun onDestroy() {
        var runtimeDirector = PayPresenter.m__m
        if (runtimeDirector?.isRedirect(16) ?: false) runtimeDirector?.invocationDispatch(16, this, *arrayOfNulls<Any>(0))
        else {
            // Teardown order: base cleanup first, then the timer, the pending poll, the WebView
            // and the Alipay task.
            super.onDestroy()
            timer.cancel()

            // Removes only the latest poll. A check already in flight can still answer afterwards.
            runnable?.let { mHandler.removeCallbacks(it) }

            WebViewManager.getInstance().onDestroy(webview)

            // A cancelled AsyncTask does not call onPostExecute, so a cancelled Alipay call
            // reports nothing to the activity.
            asyncTask?.cancel(true)
        }
    }

    inner class TimeCount constructor(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            var runtimeDirector = PayPresenter.m__m
            if (runtimeDirector?.isRedirect(0) ?: false) {
                runtimeDirector?.invocationDispatch(0, this, millisUntilFinished)
            } else {
                // Only logs the remaining milliseconds; all timeout handling happens in onFinish.
                LogUtils.d("onTick:" + millisUntilFinished)
            }
        }

        override fun onFinish() {
            var runtimeDirector = PayPresenter.m__m
            if (runtimeDirector?.isRedirect(1) ?: false) {
                runtimeDirector?.invocationDispatch(1, this, *arrayOfNulls<Any>(0))
            } else {
                // On timeout, noResult is reported only if no poll answer already claimed
                // needCallback. checkTimeUp then stops startAgain, and the pending poll is
                // removed. A request still in flight may answer later, but its needCallback call
                // returns false.
                if (needCallback()) {
                    mActivity.noResult()
                }

                checkTimeUp = true
                runnable?.let { mHandler.removeCallbacks(it) }
            }
        }
    }

    /**
     * One-shot gate on the activity's isWeChatCallback flag. The first caller sets it and gets
     * true, and every later caller gets false. Nothing in this class resets it.
     */
    private fun needCallback(): Boolean {
        var runtimeDirector = PayPresenter.m__m
        return if (runtimeDirector?.isRedirect(17) ?: false) runtimeDirector?.invocationDispatch(17, this, *arrayOfNulls<Any>(0)) as Boolean
        else if (!mActivity.isWeChatCallback) {
            mActivity.setWeChatCallback(true)
            true
        } else {
            false
        }
    }

}
