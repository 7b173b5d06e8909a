/*
 * Drives risk-control verification for the account SDK: device-fingerprint setup, picking and
 * running a verification challenge, and confirming the result with the server. setup must run
 * first, because it sets the isInit flag that startVerify checks before doing anything. In the
 * login flow, loginRiskVerify parses the server's verify info and shows a two- or three-button
 * dialog; the user's choice reaches dealRiskUserSelect. That method records the choice, runs
 * startVerify for the chosen type, and on success calls checkRiskVerified with the original action
 * ticket to fetch the final result. The report helpers send tracking events for the current login
 * type along the way.
 */
package com.landaren.platform.account.sdk.risk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.landaren.platform.account.sdk.PorteEnv
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.constant.OneKeyLoginStage
import com.landaren.platform.account.sdk.constant.PwdLoginStage
import com.landaren.platform.account.sdk.constant.QRLoginStage
import com.landaren.platform.account.sdk.constant.SmsLoginStage
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.network.HttpUtils
import com.landaren.platform.account.sdk.network.RequestStage
import com.landaren.platform.account.sdk.network.RequestUtils
import com.landaren.platform.account.sdk.network.dispatchDefault
import com.landaren.platform.account.sdk.network.progressSubscribe
import com.landaren.platform.account.sdk.report.PorteUITracking
import com.landaren.platform.account.sdk.risk.web.RiskWebHelper
import com.landaren.platform.account.sdk.ui.PorteCustomDialogType
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.utils.PorteH5logUtils
import com.landaren.platform.account.sdk.utils.PorteLogUtils
import com.landaren.platform.sdk.devicefp.ConfigBuilder
import com.landaren.platform.sdk.devicefp.Env
import com.landaren.platform.sdk.devicefp.cn.DeviceUniqueIdentifierCN
import com.landaren.platform.utilities.JsonHelper

/**
 * Process-wide singleton, so the isInit flag and the device-fingerprint registration are shared by
 * every caller in the process.
 */
object RiskManager {

    /**
     * Error code passed to the H5 alarm when the verify info JSON cannot be parsed into both
     * RiskVerifyInfo and RiskVerifyParam.
     */
    private const val ERR_CODE_PARAM = -1
    /**
     * Error code passed to the H5 alarm when a verification started from dealRiskUserSelect
     * reports failure.
     */
    private const val ERR_CODE_VERIFY_FAILED = -2

    /**
     * Set only at the end of setup; until then startVerify fails at once with RiskError.UNINIT
     * instead of running any challenge.
     */
    private var isInit = false

    /**
     * 风控初始化
     * @param context 用于devicefp初始化
     * @param initDeviceFp 是否需要初始化devicefp，如果外部已经初始化，此处传false
     */
    fun setup(context: Context, initDeviceFp: Boolean) {
        // When initDeviceFp is false, the fingerprint library is assumed to be initialised
        // elsewhere, and only the change listener below is registered.
        if (initDeviceFp) {
            DeviceUniqueIdentifierCN.init(context)
            DeviceUniqueIdentifierCN.setLogger(DeviceFingerLogger())
            // Maps the SDK environment onto the fingerprint library's smaller set: UE, DEV and
            // SANDBOX all become Env.DEV, while PRODUCT, PRE and PTS each have their own value.
            val env = when (PorteInfo.env) {
                PorteEnv.PRODUCT -> Env.RELEASE
                PorteEnv.PRE -> Env.PRE
                PorteEnv.UE -> Env.DEV
                PorteEnv.DEV -> Env.DEV
                PorteEnv.SANDBOX -> Env.DEV
                PorteEnv.PTS -> Env.PTS
            }
            // The fingerprint config takes the game biz, client type, device IDs and environment
            // from PorteInfo, so PorteInfo must already be filled in before setup runs.
            val config = ConfigBuilder(PorteInfo.gameBiz)
                .platform(PorteInfo.clientType)
                .deviceId(PorteInfo.deviceID)
                .sourceDeviceId(PorteInfo.sourceDeviceID)
                .sdkVersion("2.54.0")
                .env(env)
                .build()
            DeviceUniqueIdentifierCN.generateWithConfig(config)
        }
        // Registered on both branches, so fingerprint changes are observed even when another
        // component owns fingerprint initialisation.
        DeviceUniqueIdentifierCN.registerFingerprintChangeListener(FingerprintChangeListener())
        isInit = true
    }

    /**
     * Returns whatever the fingerprint library holds at the moment; this method does not check
     * isInit.
     */
    fun getDeviceFp() = DeviceUniqueIdentifierCN.obtain()

    /**
     * 开始风控验证
     * @param activity 承载验证web view的activity
     * @param verifyType 传入的风控验证类型
     * @param ticket 验证ticket
     * @param callback 验证结果回调
     */
    fun startVerify(
        activity: Activity,
        verifyType: String,
        ticket: String,
        callback: IRiskVerifyCallback
    ) {
        // The call is logged before the init check, so even calls made before setup appear in the
        // H5 log with their type and ticket.
        PorteH5logUtils.report(
            "risk", "verify",
            hashMapOf(
                "stage" to "call",
                "verify_type" to verifyType,
                "ticket" to ticket
            )
        )
        // Before setup, the callback runs synchronously on the caller's thread. It gets COMPLETE,
        // then onFailed with UNINIT and an empty message.
        if (!isInit) {
            callback.onStageChange(RiskStage.COMPLETE)
            callback.onFailed(RiskError.UNINIT.type, "")
            return
        }
        // The challenge itself is posted to the main looper, because each branch opens UI on the
        // given activity. The callback therefore fires later, even when the caller is already on
        // the main thread.
        Handler(Looper.getMainLooper()).post {
            when (verifyType) {
                VerifyType.GEETEST.type -> startGeeTestVerify(ticket, activity, callback)
                VerifyType.AUTH_ENTICATION.type -> startAuthEntication(ticket, activity, callback)
                // Phone binding uses a fixed action type and status "StatusNew" rather than values
                // from the caller; only the ticket is passed through.
                VerifyType.BIND_PHONE.type -> RiskVerifyer.startBindPhone(
                    activity,
                    "bind_mobile_for_component",
                    callback,
                    ticket,
                    "StatusNew"
                )
                else -> {
                    // An unknown verifyType string gets the same COMPLETE-then-onFailed pair as
                    // the uninit case, but with INVOKE_PARAM_INVALIED.
                    callback.onStageChange(RiskStage.COMPLETE)
                    callback.onFailed(RiskError.INVOKE_PARAM_INVALIED.type, "")
                }
            }
        }
    }


    /**
     * 开始风控验证，登录SDK里调用
     * @param activity 承载验证web view的activity
     * @param message 无风控类型时弹出提示
     * @param verifyInfoJson 风控验证信息
     * @param callback 验证结果回调
     */
    fun loginRiskVerify(
        activity: Activity,
        message: String?,
        verifyInfoJson: String?,
        callback: ICheckRiskVerifiedCallback
    ) {
        // Parses in two steps: the outer JSON gives RiskVerifyInfo, and its verifyStr field is
        // itself a JSON string holding RiskVerifyParam. If either parse yields null, the request
        // goes to the else branch.
        val riskVerifyInfo = JsonHelper.fromJSON(verifyInfoJson, RiskVerifyInfo::class.java)
        val riskVerifyParam = JsonHelper.fromJSON(riskVerifyInfo?.verifyStr ?: "", RiskVerifyParam::class.java)

        // A missing riskActions field is treated as an empty list, which selects the default
        // single-option dialog below.
        val list = riskVerifyParam?.riskActions ?: emptyList()
        if (riskVerifyInfo != null && riskVerifyParam != null) {
            reportOpenVerifyDialog()
            when {
                // Example: riskActions absent. A RiskActionsParam is built from verifyType and
                // ticket at the top level of the param, and a two-button dialog is shown.
                list.isEmpty() -> {//使用默认风控验权，无riskActions字段
                    openTwoButtonRiskDialog(
                        activity,
                        message,
                        riskVerifyInfo.actionTicket,
                        RiskActionsParam(riskVerifyParam.verifyType, riskVerifyParam.ticket, ""),
                        callback
                    )
                }
                // Exactly one action: that action fills the confirm button of the two-button
                // dialog, with cancel as the other button.
                list.size == 1 -> {//提供一种选择
                    openTwoButtonRiskDialog(
                        activity,
                        message,
                        riskVerifyInfo.actionTicket,
                        list[0],
                        callback
                    )
                }
                else -> {//提供两种选择
                    // Two or more actions: only list[0] and list[1] are offered, so a list of
                    // three shows the first two and ignores the third.
                    openThreeButtonRiskDialog(
                        activity,
                        message,
                        riskVerifyInfo.actionTicket,
                        list[0],
                        list[1],
                        callback
                    )
                }
            }
        } else {
            // On parse failure, the raw JSON, or an empty string if it was null, is sent with the
            // alarm to help diagnose the bad payload.
            PorteH5logUtils.alarm(
                "risk",
                "verify",
                ERR_CODE_PARAM,
                verifyInfoJson ?: ""
            )
            // The caller's message is passed back as the failure message, so the login UI can
            // still show the server's text.
            callback.onFailed(RiskError.RISK_CHECK_VERIFIED_PARAM_ERROR.type, message ?: "")
            reportVerifyFailed()
        }
    }

    private fun openTwoButtonRiskDialog(
        activity: Activity,
        message: String?,
        actionTicket: String?,
        riskActionsParam: RiskActionsParam,
        callback: ICheckRiskVerifiedCallback
    ) {
        // The dialog is drawn by a host-supplied handler. If confirmDialogHandler is null, the
        // invoke does nothing and no dialog appears. The left button is cancel and the right
        // button shows the action's riskTextItem.
        PorteCustomUIHelper.confirmDialogHandler?.invoke(
            activity,
            PorteCustomDialogType.RISK_DIALOG,
            "身份验证",
            message ?: "",
            "取消",
            riskActionsParam.riskTextItem ?: "",
            TwoButtonRiskDialogCallback(callback, activity, actionTicket, riskActionsParam)
        )
    }

    private fun openThreeButtonRiskDialog(
        activity: Activity,
        message: String?,
        actionTicket: String?,
        firstRiskActionsParam: RiskActionsParam,
        secondRiskActionsParam: RiskActionsParam,
        callback: ICheckRiskVerifiedCallback
    ) {
        // Uses selectDialogHandler, where both buttons are verification choices.
        // TwoButtonRiskDialogCallback and ThreeButtonRiskDialogCallback receive the action ticket
        // and params so they can pass the user's pick on.
        PorteCustomUIHelper.selectDialogHandler?.invoke(
            activity,
            PorteCustomDialogType.RISK_DIALOG,
            "身份验证",
            message ?: "",
            firstRiskActionsParam.riskTextItem ?: "",
            secondRiskActionsParam.riskTextItem ?: "",
            ThreeButtonRiskDialogCallback(
                callback,
                activity,
                actionTicket,
                firstRiskActionsParam,
                secondRiskActionsParam
            )
        )
    }

    /**
     * Runs after the user picks a verification option. It first tells the server which action was
     * chosen, then runs the matching challenge, then confirms the overall result. The actionTicket
     * from the verify info links all three steps.
     */
    internal fun dealRiskUserSelect(
        activity: Activity,
        actionTicket: String?,
        selectRiskActionsParam: RiskActionsParam,
        callback: ICheckRiskVerifiedCallback
    ) {
        reportClickVerifyConfirm()
        // 上报用户选择的风控验证方式，成功后开始对应的验证
        val api = HttpUtils.create(RiskApiService::class.java, PorteInfo.loginBaseUrl)
        // Without an API client no request can be made, so the flow ends at once with onFailed.
        if (api == null) {
            callback.onFailed(RiskError.VERIFY_GEETEST_RESULT_ERROR.type, "")
            return
        }

        // action_ticket is the chosen option's own ticket; risk_ticket is the action ticket from
        // the outer verify info.
        val map = hashMapOf(
            "action_ticket" to selectRiskActionsParam.ticketItem,
            "risk_ticket" to actionTicket
        )
        api.markRiskAction(
            sign = RequestUtils.createSign(map),
            body = RequestUtils.createBody(map)
        ).dispatchDefault()
            .progressSubscribe(
                RequestStage.VERIFY.value,
                {
                    // The challenge starts only after the server accepts the chosen action; a
                    // rejected choice goes straight to onFailed below.
                    if (it.isSuccess) {
                        // Re-enters the public startVerify with the chosen option's type and
                        // ticket. This object adapts the IRiskVerifyCallback events into
                        // ICheckRiskVerifiedCallback events and tracking reports.
                        startVerify(
                            activity, selectRiskActionsParam.verifyTypeItem, selectRiskActionsParam.ticketItem,
                            object : IRiskVerifyCallback {
                                // Passing the challenge is not the final result. The outer
                                // actionTicket is checked again with the server, and the caller
                                // only gets data from that check.
                                override fun onSuccess() {
                                    // 验证通过后使用风控Ticket重新获取验证结果
                                    checkRiskVerified(actionTicket, callback)
                                }

                                // Only the two start stages count as the verify view opening;
                                // REQUEST, COMPLETE and any other stage are ignored here.
                                override fun onStageChange(stage: RiskStage) {
                                    when (stage) {
                                        RiskStage.GEETEST_VERIFY_START -> reportOpenVerifyView()
                                        RiskStage.WEB_VERIFY_START -> reportOpenVerifyView()
                                        else -> {}
                                    }
                                }

                                // Order is tracking report, then caller, then alarm. The alarm
                                // carries the chosen params and the code and message for
                                // diagnosis.
                                override fun onFailed(code: Int, msg: String) {
                                    reportVerifyFailed()
                                    callback.onFailed(code, msg)
                                    PorteH5logUtils.alarm(
                                        "risk",
                                        "verify",
                                        ERR_CODE_VERIFY_FAILED,
                                        selectRiskActionsParam.toString(),
                                        hashMapOf(
                                            "risk_type" to selectRiskActionsParam.verifyTypeItem,
                                            "code" to code,
                                            "msg" to msg,
                                        )
                                    )
                                }

                                // Cancel is passed on with its code and counted as the view
                                // closing, not as a failure, so reportVerifyFailed is not called.
                                override fun onCancel(code: Int) {
                                    callback.onCancel(code)
                                    reportCloseVerifyView()
                                    PorteH5logUtils.report(
                                        "risk", "verify",
                                        hashMapOf("stage" to "cancel", "code" to code,)
                                    )
                                }
                            }
                        )
                    } else {
                        // Uses the server's retCode when present, otherwise
                        // VERIFY_GEETEST_RESULT_ERROR.
                        callback.onFailed(it.retCode ?: RiskError.VERIFY_GEETEST_RESULT_ERROR.type, it.message ?: "")
                    }
                },
                DealRiskUserSelectFailureCallback(callback)
            )

    }

    /**
     * 开始绑定手机验证
     * @param activity 承载验证web view的activity
     * @param actionType 请求来源
     * @param callback 验证结果回调
     */
    fun startBindMobile(
        activity: Activity,
        actionType: String,
        callback: IRiskVerifyCallback,
        actionTicket: String?,
        status: String?,
    ) {
        // With both an action ticket and a status, the bind page opens directly. If either is null
        // or empty, a fresh action ticket is requested first for this actionType, and the bind
        // continues from BindMobileActionCallback.
        if(!actionTicket.isNullOrEmpty() && !status.isNullOrEmpty()) {
            RiskWebHelper.processBindPhone(activity, actionType, actionTicket, status, callback)
        } else {
            LoginManager.actionTicket(
                actionType, null, BindMobileActionCallback(activity, actionType, callback),
                BindMobileActionFailureCallback(callback)
            )
        }
    }

    /**
     * 使用风控Ticket再次获取风控验证结果
     */
    internal fun checkRiskVerified(
        actionTicket: String?,
        callback: ICheckRiskVerifiedCallback
    ) {
        // Final step of the login risk flow, also entered from dealRiskUserSelect. It exchanges
        // the action ticket for the verified result data.
        val api = HttpUtils.create(RiskApiService::class.java, PorteInfo.loginBaseUrl)
        if (api == null) {
            callback.onFailed(RiskError.RISK_CHECK_VERIFIED_NET_ERROR.type, "")
            return
        }
        val map = hashMapOf("action_ticket" to actionTicket)

        api.checkRiskVerified(sign = RequestUtils.createSign(map), body = RequestUtils.createBody(map))
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.VERIFY.value,
                {
                    if (it.isSuccess) {
                        val data = it.data
                        // A success response without data is treated as a network-type failure and
                        // logged as a warning, so onSuccess is never called with null.
                        if (data == null) {
                            PorteLogUtils.reportWarning("checkRiskVerified response data null!")
                            callback.onFailed(RiskError.RISK_CHECK_VERIFIED_NET_ERROR.type, "")
                            reportVerifyFailed()
                            return@progressSubscribe
                        }
                        // Only this path reports success to tracking and to the host's
                        // riskEventListener.
                        callback.onSuccess(data)
                        reportVerifySucceed()
                    } else {
                        // Falls back to RISK_RESPONSE_RET_ERROR and a fixed network-error message
                        // when the server supplies neither.
                        callback.onFailed(
                            it.retCode ?: RiskError.RISK_RESPONSE_RET_ERROR.type,
                            it.message ?: "网络异常，请检查网络环境后再试"
                        )
                        reportVerifyFailed()
                    }
                },
                CheckRiskVerifiedFailureCallback(callback)
            )

    }

    /**
     * 使用极验进行验证
     */
    private fun startGeeTestVerify(
        ticket: String,
        activity: Activity,
        callback: IRiskVerifyCallback
    ) {
        // REQUEST is signalled before the network call so the caller can show progress while the
        // captcha parameters are fetched.
        callback.onStageChange(RiskStage.REQUEST)
        // Fetches the smart-captcha parameters for this ticket. GeeTestTicketCallback receives
        // them, keeping the activity and ticket for the next stage.
        createBySmartCaptchaTicket(
            ticket,
            GeeTestTicketCallback(callback, activity, ticket)
        )
    }

    /**
     * web二次验证
     */
    private fun startAuthEntication(
        ticket: String,
        activity: Activity,
        callback: IRiskVerifyCallback
    ) {
        // The web flow passes the fixed action type "verify_for_component"; RiskWebHelper reports
        // success, failure and cancel to the callback.
        RiskWebHelper.openAuthWeb(activity, ticket, "verify_for_component", callback)
    }

    /**
     * The callback is nullable; each result goes through a safe call, so a null callback makes the
     * request silently.
     */
    private fun createBySmartCaptchaTicket(
        ticket: String,
        callback: ICreateBySmartCaptchaTicketCallback?
    ) {
        val api = HttpUtils.create(RiskApiService::class.java, PorteInfo.loginBaseUrl)
        if (api == null) {
            callback?.onFailed(RiskError.REQUEST_GEETEST_PARAM_ERROR.type, "")
            return
        }
        val map = hashMapOf("ticket" to ticket)

        api.createBySmartCaptchaTicket(sign = RequestUtils.createSign(map), body = RequestUtils.createBody(map))
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.VERIFY.value,
                {
                    if (it.isSuccess) {
                        val data = it.data
                        // A success response without data fails with the same code as a missing
                        // client, REQUEST_GEETEST_PARAM_ERROR.
                        if (data == null) {
                            callback?.onFailed(RiskError.REQUEST_GEETEST_PARAM_ERROR.type, "")
                        } else {
                            callback?.onSuccess(data)
                        }
                    } else {
                        callback?.onFailed(
                            it.retCode
                                ?: RiskError.REQUEST_GEETEST_PARAM_ERROR.type, it.message ?: ""
                        )
                    }
                },
                CreateTicketFailureCallback(callback)

            )
    }

    /**
     * Submits the captcha result for server-side checking; a success response alone means passed,
     * and no data is read from it.
     */
    internal fun checkSmartCaptcha(
        ticket: String, checkData: String?,
        callback: ICheckSmartCaptchaCallback?
    ) {
        val api = HttpUtils.create(RiskApiService::class.java, PorteInfo.loginBaseUrl)
        if (api == null) {
            callback?.onFailed(RiskError.VERIFY_GEETEST_RESULT_ERROR.type, "")
            return
        }
        // Empty or null check data is rejected locally, and no request is sent.
        if (checkData.isNullOrEmpty()) {
            callback?.onFailed(RiskError.VERIFY_GEETEST_RESULT_ERROR.type, "")
            return
        }
        // Both values go into one map, and the same map feeds the sign and the body.
        val map = hashMapOf("ticket" to ticket, "check_data" to checkData)

        api.checkSmartCaptcha(sign = RequestUtils.createSign(map), body = RequestUtils.createBody(map))
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.VERIFY.value,
                {
                    if (it.isSuccess) {
                        callback?.onSuccess()
                    } else {
                        callback?.onFailed(
                            it.retCode
                                ?: RiskError.VERIFY_GEETEST_RESULT_ERROR.type,
                            it.message ?: ""
                        )
                    }
                },
                SmartCaptchaCheckFailureCallback(callback)

            )
    }

    /**
     * Each report helper maps the current login type to that flow's tracking call. A login type
     * outside the four listed matches no branch, so nothing is tracked.
     */
    private fun reportOpenVerifyDialog() {
        val loginType = PorteInfo.obtainLoginType()
        when (loginType) {
            LoginType.PWD_LOGIN.type ->
                PorteUITracking.reportPwdLogin(PwdLoginStage.OPEN_RISK_VERIFY_DIALOG.stage)
            LoginType.QR_LOGIN.type ->
                PorteUITracking.reportQRLogin(QRLoginStage.OPEN_RISK_VERIFY_DIALOG.stage)
            LoginType.SMS_LOGIN.type ->
                PorteUITracking.reportSmsLogin(SmsLoginStage.OPEN_RISK_VERIFY_DIALOG.stage)
            LoginType.ONEKEY_LOGIN.type ->
                PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.OPEN_RISK_VERIFY_DIALOG.stage)
        }
    }

    /**
     * Called from outside this object; unlike the view and result reports, it does not notify
     * riskEventListener.
     */
    internal fun reportClickVerifyCancel() {
        val loginType = PorteInfo.obtainLoginType()
        when (loginType) {
            LoginType.PWD_LOGIN.type ->
                PorteUITracking.reportPwdLogin(PwdLoginStage.CLICK_RISK_VERIFY_CANCEL.stage)
            LoginType.QR_LOGIN.type ->
                PorteUITracking.reportQRLogin(QRLoginStage.CLICK_RISK_VERIFY_CANCEL.stage)
            LoginType.SMS_LOGIN.type ->
                PorteUITracking.reportSmsLogin(SmsLoginStage.CLICK_RISK_VERIFY_CANCEL.stage)
            LoginType.ONEKEY_LOGIN.type ->
                PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.CLICK_RISK_VERIFY_CANCEL.stage)
        }
    }

    /**
     * Tracking only, with no riskEventListener call; it is sent before the markRiskAction request
     * starts.
     */
    private fun reportClickVerifyConfirm() {
        val loginType = PorteInfo.obtainLoginType()
        when (loginType) {
            LoginType.PWD_LOGIN.type ->
                PorteUITracking.reportPwdLogin(PwdLoginStage.CLICK_RISK_VERIFY_CONFIRM.stage)
            LoginType.QR_LOGIN.type ->
                PorteUITracking.reportQRLogin(QRLoginStage.CLICK_RISK_VERIFY_CONFIRM.stage)
            LoginType.SMS_LOGIN.type ->
                PorteUITracking.reportSmsLogin(SmsLoginStage.CLICK_RISK_VERIFY_CONFIRM.stage)
            LoginType.ONEKEY_LOGIN.type ->
                PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.CLICK_RISK_VERIFY_CONFIRM.stage)
        }
    }

    /**
     * After tracking, tells the host's riskEventListener, if one is set, that the verify view
     * opened.
     */
    internal fun reportOpenVerifyView() {
        val loginType = PorteInfo.obtainLoginType()
        when (loginType) {
            LoginType.PWD_LOGIN.type ->
                PorteUITracking.reportPwdLogin(PwdLoginStage.OPEN_RISK_VERIFY_VIEW.stage)
            LoginType.QR_LOGIN.type ->
                PorteUITracking.reportQRLogin(QRLoginStage.OPEN_RISK_VERIFY_VIEW.stage)
            LoginType.SMS_LOGIN.type ->
                PorteUITracking.reportSmsLogin(SmsLoginStage.OPEN_RISK_VERIFY_VIEW.stage)
            LoginType.ONEKEY_LOGIN.type ->
                PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.OPEN_RISK_VERIFY_VIEW.stage)
        }
        PorteCustomUIHelper.riskEventListener?.openView()
    }

    /**
     * Mirrors reportOpenVerifyView; the host listener gets closeView after the tracking event.
     */
    internal fun reportCloseVerifyView() {
        val loginType = PorteInfo.obtainLoginType()
        when (loginType) {
            LoginType.PWD_LOGIN.type ->
                PorteUITracking.reportPwdLogin(PwdLoginStage.CLOSE_RISK_VERIFY_VIEW.stage)
            LoginType.QR_LOGIN.type ->
                PorteUITracking.reportQRLogin(QRLoginStage.CLOSE_RISK_VERIFY_VIEW.stage)
            LoginType.SMS_LOGIN.type ->
                PorteUITracking.reportSmsLogin(SmsLoginStage.CLOSE_RISK_VERIFY_VIEW.stage)
            LoginType.ONEKEY_LOGIN.type ->
                PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.CLOSE_RISK_VERIFY_VIEW.stage)
        }
        PorteCustomUIHelper.riskEventListener?.closeView()
    }

    /**
     * Called on parse failures, challenge failures and failed result checks alike, so the host
     * listener's onFailed covers all of them.
     */
    internal fun reportVerifyFailed() {
        val loginType = PorteInfo.obtainLoginType()
        when (loginType) {
            LoginType.PWD_LOGIN.type ->
                PorteUITracking.reportPwdLogin(PwdLoginStage.RISK_VERIFY_FAILED.stage)
            LoginType.QR_LOGIN.type ->
                PorteUITracking.reportQRLogin(QRLoginStage.RISK_VERIFY_FAILED.stage)
            LoginType.SMS_LOGIN.type ->
                PorteUITracking.reportSmsLogin(SmsLoginStage.RISK_VERIFY_FAILED.stage)
            LoginType.ONEKEY_LOGIN.type ->
                PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.RISK_VERIFY_FAILED.stage)
        }
        PorteCustomUIHelper.riskEventListener?.onFailed()
    }

    /**
     * Reached only from checkRiskVerified after non-null data arrives, so listener success means
     * the server-confirmed result.
     */
    internal fun reportVerifySucceed() {
        val loginType = PorteInfo.obtainLoginType()
        when (loginType) {
            LoginType.PWD_LOGIN.type ->
                PorteUITracking.reportPwdLogin(PwdLoginStage.RISK_VERIFY_SUCCEED.stage)
            LoginType.QR_LOGIN.type ->
                PorteUITracking.reportQRLogin(QRLoginStage.RISK_VERIFY_SUCCEED.stage)
            LoginType.SMS_LOGIN.type ->
                PorteUITracking.reportSmsLogin(SmsLoginStage.RISK_VERIFY_SUCCEED.stage)
            LoginType.ONEKEY_LOGIN.type ->
                PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.RISK_VERIFY_SUCCEED.stage)
        }
        PorteCustomUIHelper.riskEventListener?.onSuccess()
    }

}
