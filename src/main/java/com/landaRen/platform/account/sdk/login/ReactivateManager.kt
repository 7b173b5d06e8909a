/*
 * Runs the login-time reactivation of an account that is inside its deletion confirmation period.
 * dealReactiveProcess picks one of two dialogs, shown through
 * PorteCustomUIHelper.reactivateViewHandler: one for the whole account and one for a business
 * account. Each dialog gets a listener object that carries the activity, login info and callback.
 * reactivateAccount and reactivateBizAccount post an action ticket to the login API, then send the
 * result through LoginManager.processRisk, and on success through afterReactivate, which rebuilds
 * the account and goes on to real-name or the account-switch check. The private report helpers map
 * the Int login type onto per-flow tracking stages.
 */
package com.landaren.platform.account.sdk.login

import android.app.Activity

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.bean.ReactivateBaseInfo
import com.landaren.platform.account.sdk.bean.ReactivateBizInfo
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.constant.OneKeyLoginStage
import com.landaren.platform.account.sdk.constant.PwdLoginStage
import com.landaren.platform.account.sdk.constant.SmsLoginStage
import com.landaren.platform.account.sdk.entity.LoginEntity
import com.landaren.platform.account.sdk.network.HttpUtils
import com.landaren.platform.account.sdk.network.RequestException
import com.landaren.platform.account.sdk.network.RequestStage
import com.landaren.platform.account.sdk.network.RequestUtils
import com.landaren.platform.account.sdk.network.dispatchDefault
import com.landaren.platform.account.sdk.network.progressSubscribe
import com.landaren.platform.account.sdk.report.PorteReportUtils
import com.landaren.platform.account.sdk.report.PorteUITracking
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.utils.PorteH5logUtils

import java.util.Locale

/**
 * 账号重新激活管理
 *
 */
object ReactivateManager {

    /**
     * Entry point once login finds the account is being deleted. Only an explicit
     * deletingBizAccount == false opens the whole-account dialog. A null loginEntity, a null
     * reactivateInfoEntity or a null flag all fall to the business-account branch, with a
     * ReactivateBizInfo whose fields are then all null.
     */
    fun dealReactiveProcess(
        activity: Activity,
        loginType: LoginType,
        reactivateInfo: ReactivateBaseInfo,
        loginEntity: LoginEntity?,
        callback: ILoginCallback?
    ) {
        // 账号注销中
        if (loginEntity?.reactivateInfoEntity?.deletingBizAccount == false) {
            showReactivateDialog(
                activity,
                loginType,
                reactivateInfo,
                loginEntity,
                callback
            )
        } else {
            // 业务账号注销中
            showReactivateBizDialog(
                activity,
                loginType,
                reactivateInfo,
                ReactivateBizInfo(
                    loginEntity?.reactivateInfoEntity?.ticket,
                    loginEntity?.reactivateInfoEntity?.reactivateBiz,
                    loginEntity?.reactivateInfoEntity?.deleteAfterDays
                ),
                loginEntity,
                callback
            )
        }

    }

    /**
     * 账号注销中
     */
    private fun showReactivateDialog(
        activity: Activity,
        loginType: LoginType,
        reactivateInfo: ReactivateBaseInfo,
        loginEntity: LoginEntity?,
        callback: ILoginCallback?
    ) {

        // Tracking uses reactivateInfo.loginType (an Int), not the LoginType parameter, and it is
        // sent before the handler is checked. So the view is counted as opened even when no
        // handler is registered.
        reportReactivateOpenView(reactivateInfo.loginType)
        // With no handler set, no dialog appears and nothing here reaches the callback. The
        // listener is the only path that carries the flow forward from this dialog.
        PorteCustomUIHelper.reactivateViewHandler?.invoke(
            activity,
            loginType,
            "账号注销中",
            "当前账号正在“注销确认期”中\n是否重新激活账号并登录？\n请注意，重新激活后注销流程将取消。\n※注销确认期为自提交注销起3天内。",
            "取消",
            "重新激活",
            ReactivateDialogListener(
                reactivateInfo,
                callback,
                activity,
                loginType,
                loginEntity
            )
        )
    }

    /**
     * 业务账号注销中
     */
    private fun showReactivateBizDialog(
        activity: Activity,
        loginType: LoginType,
        reactivateInfo: ReactivateBaseInfo,
        reactivateBizInfo: ReactivateBizInfo,
        loginEntity: LoginEntity?,
        callback: ILoginCallback?
    ) {
        // Tracking for the business-account dialog fires before the text is built, and whether or
        // not a handler exists.
        reportReactivateBizOpenView(reactivateInfo.loginType)
        // A null business name becomes an empty string, so the %s slot in the message below is
        // simply left blank.
        val reactivateBiz = reactivateBizInfo.reactivateBiz ?: ""
        // Normalises the day count for the %d slot: null gives 0, a negative value such as -3
        // gives 0, and 7 stays 7. The value is widened to Long, which %d accepts.
        val deleteAfterDays = (reactivateBizInfo.deleteAfterDays?.toLong() ?: 0L).let {
            if (it < 0L) {
                0L
            } else {
                it
            }
        }
        // The message is formatted with the default Locale, so the digits follow the device
        // locale. The listener receives reactivateBizInfo, which holds the ticket that
        // reactivateBizAccount later sends.
        PorteCustomUIHelper.reactivateViewHandler?.invoke(
            activity,
            loginType,
            "账号注销中",
            String.format(
                Locale.getDefault(),
                "当前%s账号正在“注销确认期”中\n是否重新激活账号并登录？\n请注意，重新激活后注销流程将取消。\n※注销确认期为自提交注销起%d天内。",
                reactivateBiz,
                deleteAfterDays
            ),
            "取消",
            "重新激活",
            ReactivateBizDialogListener(
                reactivateInfo,
                callback,
                activity,
                reactivateBizInfo,
                loginEntity
            )
        )
    }

    /**
     * 重新激活
     */
    internal fun reactivateAccount(
        act: Activity,
        loginType: LoginType,
        reactivateInfo: ReactivateBaseInfo,
        loginEntity: LoginEntity?,
        callback: ILoginCallback?,
        closeAction: ((Boolean) -> Unit)? = null
    ) {
        // Without an application context the flow stops at once with -20001 and an empty message.
        // No start or finish tracking is sent, and closeAction is not invoked.
        val appContext = PorteInfo.applicationContext
        if (appContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        // Start tracking runs only after the context check passes, so every start that is reported
        // is followed by one of the finish or failure reports below.
        PorteReportUtils.reportReactivateStart()

        // Builds the Retrofit-style service against PorteInfo.loginBaseUrl. If create returns
        // null, the elvis at the end of this method runs ReactivateAccountFailure with a null
        // exception.
        val requestClazz: Class<LoginApiService> = LoginApiService::class.java
        val apiService: LoginApiService? =
            HttpUtils.create(requestClazz, PorteInfo.loginBaseUrl)
        // The let block ends in also, which returns the non-null params map. So the trailing elvis
        // fires only when apiService is null, never because of the request's result.
        apiService?.let { service ->
            HashMap<String, String?>().apply {
                // The ticket comes from the original login response and may be null. It goes into
                // both the signature and the body built from this same map.
                put("action_ticket", loginEntity?.reactivateInfoEntity?.ticket)
            }.also { params ->
                val response = service.reactivateAccount(
                    sign = RequestUtils.createSign(params),
                    body = RequestUtils.createBody(params)
                )
                // A successful transport hands the Response to onResponse. A transport or
                // processing error goes to ReactivateAccountFailure with the RequestException.
                response.dispatchDefault().progressSubscribe(
                    requestStage = RequestStage.LOGIN.value,
                    onResponse = { res ->
                        // 业务账号也在注销中，继续走业务账号重新激活
                        if (res.body()?.data?.deletingBizAccount == true) {
                            // The whole-account step counts as succeeded here, but the business
                            // account is still being deleted. The second dialog is built from this
                            // response's ticket, name and day count, not from loginEntity.
                            PorteReportUtils.reportReactivateFinishSucceed()
                            showReactivateBizDialog(
                                act,
                                loginType,
                                reactivateInfo,
                                ReactivateBizInfo(
                                    res.body()?.data?.ticket,
                                    res.body()?.data?.reactivateBiz,
                                    res.body()?.data?.deleteAfterDays
                                ),
                                loginEntity,
                                callback
                            )
                            // Tells the caller's UI that this step ended well, even though login
                            // is not finished until the business-account dialog resolves.
                            closeAction?.invoke(true)
                        } else {
                            // processRisk returns true when the response triggered risk control.
                            // In that case the success, failure and close objects passed here
                            // carry the flow on, and this method only reports success and closes.
                            // On false the normal result handling below runs.
                            if (!LoginManager.processRisk(
                                    act,
                                    reactivateInfo.loginType,
                                    "",
                                    res,
                                    ReactivateAccountRiskSuccess(
                                        act,
                                        reactivateInfo,
                                        callback
                                    ),
                                    ReactivateAccountRiskFailure(callback),
                                    ReactivateAccountRiskClose(callback)
                                )
                            ) {
                                // If isSuccess is true but data is null, afterReactivate is
                                // skipped. closeAction(true) still runs, and the callback receives
                                // nothing from this path.
                                if (res.body()?.isSuccess == true) {
                                    PorteReportUtils.reportReactivateFinishSucceed()
                                    res.body()?.data?.let {
                                        afterReactivate(
                                            act,
                                            reactivateInfo,
                                            loginEntity,
                                            it,
                                            callback
                                        )
                                    }
                                    closeAction?.invoke(true)
                                } else {
                                    // The error code prefers the body's retCode and falls back to
                                    // the HTTP status. The message falls back to a fixed
                                    // network-error text when the body or its message is null.
                                    callback?.onFailed(
                                        res.body()?.retCode ?: res.code(),
                                        res.body()?.message ?: "网络异常，请检查网络环境后再试"
                                    )
                                    PorteReportUtils.reportReactivateFinishFailed()
                                    PorteReportUtils.reportLoginFinish(false)
                                    closeAction?.invoke(false)
                                }
                            } else {
                                // The risk flow has taken over, so this request is reported as
                                // succeeded and the caller closes its view. The final login result
                                // comes later through the risk callbacks.
                                PorteReportUtils.reportReactivateFinishSucceed()
                                closeAction?.invoke(true)
                            }
                        }


                    },
                    onFailure = ReactivateAccountFailure(callback, closeAction)
                )
            }
        } ?: ReactivateAccountFailure(callback, closeAction).invoke(null)
    }

    /**
     * [reactivateAccount] 重新激活（失败
     */
    private class ReactivateAccountFailure(
        val callback: ILoginCallback?,
        val closeAction: ((Boolean) -> Unit)? = null
    ) : Function1<RequestException?, Unit> {

        /**
         * Shared failure handler for the request and the missing-service case. A null exception
         * gives code -1 and LoginConstant.NETWORK_INTERNAL_ERROR_MESSAGE. The failure report
         * includes the exception's uuid when one exists, and login finish is always reported as
         * failed.
         */
        override fun invoke(it: RequestException?) {
            callback?.onFailed(
                it?.code ?: -1,
                it?.message ?: LoginConstant.NETWORK_INTERNAL_ERROR_MESSAGE
            )
            it?.uuid?.let { uuid ->
                PorteReportUtils.reportReactivateFailed(uuid)
            } ?: PorteReportUtils.reportReactivateFailed()
            PorteReportUtils.reportLoginFinish(false)
            closeAction?.invoke(false)
        }
    }

    /**
     * [reactivateBizAccount] 重新激活业务账号（失败
     */
    private class ReactivateBizAccountFailure(
        val callback: ILoginCallback?,
        val closeAction: ((Boolean) -> Unit)? = null
    ) : Function1<RequestException?, Unit> {

        /**
         * Same steps as ReactivateAccountFailure, but it sends the business-account failure
         * reports, so the two flows stay apart in tracking.
         */
        override fun invoke(it: RequestException?) {
            callback?.onFailed(
                it?.code ?: -1,
                it?.message ?: LoginConstant.NETWORK_INTERNAL_ERROR_MESSAGE
            )
            it?.uuid?.let { uuid ->
                PorteReportUtils.reportReactivateBizFailed(uuid)
            } ?: PorteReportUtils.reportReactivateBizFailed()
            PorteReportUtils.reportLoginFinish(false)
            closeAction?.invoke(false)
        }
    }

    /**
     * 重新激活业务账号
     *
     * @param closeAction action on completion
     */
    internal fun reactivateBizAccount(
        act: Activity,
        reactivateInfo: ReactivateBaseInfo,
        reactivateBizInfo: ReactivateBizInfo,
        loginEntity: LoginEntity?,
        callback: ILoginCallback?,
        closeAction: ((Boolean) -> Unit)? = null
    ) {
        // Mirrors reactivateAccount with two differences: the ticket comes from reactivateBizInfo,
        // and there is no further nested deletion check. A null context again fails with -20001
        // and no tracking.
        val appContext = PorteInfo.applicationContext
        if (appContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        PorteReportUtils.reportReactivateBizStart()

        val requestClazz: Class<LoginApiService> = LoginApiService::class.java
        val apiService: LoginApiService? =
            HttpUtils.create(requestClazz, PorteInfo.loginBaseUrl)
        apiService?.let { service ->
            HashMap<String, String?>().apply {
                // For the chained case this is the ticket from the first reactivation response.
                // Coming straight from dealReactiveProcess, it is loginEntity's ticket.
                put("action_ticket", reactivateBizInfo.ticket)
            }.also { params ->
                val response = service.reactivateBizAccount(
                    sign = RequestUtils.createSign(params),
                    body = RequestUtils.createBody(params)
                )
                // As above, a transport failure goes to ReactivateBizAccountFailure. The trailing
                // elvis covers only a null service.
                response.dispatchDefault().progressSubscribe(
                    requestStage = RequestStage.LOGIN.value,
                    onResponse = { res ->
                        if (!LoginManager.processRisk(
                                act,
                                reactivateInfo.loginType,
                                "",
                                res,
                                ReactivateBizRiskSuccess(
                                    act,
                                    reactivateInfo,
                                    callback
                                ),
                                ReactivateBizRiskFailure(callback),
                                ReactivateBizRiskClose(callback)
                            )
                        ) {
                            // When the body is successful with null data, only the tracking and
                            // closeAction(true) run. The callback is not called from here.
                            if (res.body()?.isSuccess == true) {
                                PorteReportUtils.reportReactivateBizFinishSucceed()
                                res.body()?.data?.let {
                                    afterReactivate(
                                        act,
                                        reactivateInfo,
                                        loginEntity,
                                        it,
                                        callback
                                    )
                                }
                                closeAction?.invoke(true)
                            } else {
                                callback?.onFailed(
                                    res.body()?.retCode ?: res.code(),
                                    res.body()?.message ?: "网络异常，请检查网络环境后再试"
                                )
                                PorteReportUtils.reportReactivateBizFinishFailed()
                                PorteReportUtils.reportLoginFinish(false)
                                closeAction?.invoke(false)
                            }
                        } else {
                            // Risk handling has taken over through the ReactivateBizRisk objects.
                            // This request is still reported as a business-account success.
                            PorteReportUtils.reportReactivateBizFinishSucceed()
                            closeAction?.invoke(true)
                        }

                    },
                    onFailure = ReactivateBizAccountFailure(callback, closeAction)
                )
            }
        } ?: ReactivateBizAccountFailure(callback, closeAction).invoke(null)
    }

    /**
     * 重新激活成功后数据处理
     */
    internal fun afterReactivate(
        act: Activity,
        reactivateInfo: ReactivateBaseInfo,
        loginEntity: LoginEntity?,
        tokenData: LoginEntity,
        callback: ILoginCallback?
    ) {
        // The account is rebuilt from the original login entity, not from tokenData. If
        // loginEntity is null, oriInfo is null, every apply and update below is skipped, and null
        // goes on to setCurrentAccount or checkSwitchAccountMys.
        val oriInfo = loginEntity?.toAccount()

        // Login type, account type and nickname come from the info captured when the dialog
        // opened. update then adds the real-person flag, login ticket and token from the
        // reactivation response.
        oriInfo?.apply {
            loginType = reactivateInfo.loginType
        }?.apply {
            accountType = reactivateInfo.accountType
        }?.apply {
            nickName = reactivateInfo.nickName
        }?.update(
            tokenData.needRealPerson,
            tokenData.loginTicket,
            tokenData.tokenEntity
        )
        // Real-name is required: the account is stored as current with false before verification
        // starts, so the real-name flow sees it.
        if (tokenData.realNameInfoEntity?.required == true) {
            PorteAccountManager.setCurrentAccount(oriInfo, false)
            // When the real-name UI is disabled, the caller gets a code instead. "add_realname"
            // maps to -20023, "update_realname" to -20024, and any other or null action type to
            // -20000. The action ticket, or an empty string, is passed as the message.
            if (PorteCustomUIHelper.isLoginRealNameEnable) {
                LoginManager.loginRealName(
                    act,
                    null,
                    tokenData.realNameInfoEntity?.actionType,
                    tokenData.realNameInfoEntity?.actionTicket,
                    callback,
                    AfterReactivateRealNameCallback(
                        callback
                    )
                )
            } else {
                val code = when (tokenData.realNameInfoEntity?.actionType) {
                    "add_realname" -> -20023
                    "update_realname" -> -20024
                    else -> -20000
                }
                callback?.onFailed(code, tokenData.realNameInfoEntity?.actionTicket ?: "")
            }

            // The H5 log entry is written in both real-name branches, after the real-name flow has
            // been started or the failure has been delivered.
            PorteH5logUtils.report(
                "login",
                "after_reactivate",
                hashMapOf(
                    "msg" to "need realname",
                    "action_type" to tokenData.realNameInfoEntity?.actionType
                )
            )
        } else {
            // No real-name step is needed, so the rebuilt account goes to the switch check. Its
            // success and failure objects deliver the final result to the callback.
            LoginManager.checkSwitchAccountMys(
                oriInfo,
                AfterReactivateSwitchSuccess(
                    oriInfo,
                    callback
                ),
                AfterReactivateSwitchFailure(callback)
            )
        }
    }


    /**
     * 发生风控后的重新激活流程
     */
    internal fun afterReactivateAndRisk(
        act: Activity,
        loginType: Int,
        accountType: Int,
        nickName: String?,
        loginEntity: LoginEntity,
        callback: ILoginCallback?
    ) {
        // Used after risk control has already produced a new LoginEntity. That entity is non-null,
        // so the account is always built, and the three fields come in as plain values rather than
        // a ReactivateBaseInfo.
        val oriInfo = loginEntity.toAccount().apply {
            this.loginType = loginType
            this.accountType = accountType
            this.nickName = nickName
        }

        // Same real-name handling and the same code mapping as afterReactivate. Only the log event
        // name and the callback classes differ.
        if (loginEntity.realNameInfoEntity?.required == true) {
            PorteAccountManager.setCurrentAccount(oriInfo, false)
            if (PorteCustomUIHelper.isLoginRealNameEnable) {
                LoginManager.loginRealName(
                    act,
                    null,
                    loginEntity.realNameInfoEntity?.actionType,
                    loginEntity.realNameInfoEntity?.actionTicket,
                    callback,
                    AfterReactivateAndRiskRealNameCallback(
                        callback
                    )
                )
            } else {
                val code = when (loginEntity.realNameInfoEntity?.actionType) {
                    "add_realname" -> -20023
                    "update_realname" -> -20024
                    else -> -20000
                }
                callback?.onFailed(code, loginEntity.realNameInfoEntity?.actionTicket ?: "")
            }

            PorteH5logUtils.report(
                "login",
                "after_reactivate_and_risk",
                hashMapOf(
                    "msg" to "need realname",
                    "action_type" to loginEntity.realNameInfoEntity?.actionType
                )
            )
        } else {
            // No real-name step is needed here either, so the switch check and its callback
            // objects finish the login.
            LoginManager.checkSwitchAccountMys(
                oriInfo,
                AfterReactivateAndRiskSwitchSuccess(
                    oriInfo,
                    callback
                ),
                AfterReactivateAndRiskSwitchFailure(callback)
            )
        }
    }

    /**
     * Each report helper compares the Int type with the three LoginType values. Any other type,
     * such as a login method outside these three, sends no tracking event.
     */
    private fun reportReactivateOpenView(loginType: Int) {
        if (loginType == LoginType.SMS_LOGIN.type) {
            PorteUITracking.reportSmsLogin(SmsLoginStage.OPEN_REACTIVATE_VIEW.stage)
        } else if (loginType == LoginType.PWD_LOGIN.type) {
            PorteUITracking.reportPwdLogin(PwdLoginStage.OPEN_REACTIVATE_VIEW.stage)
        } else if (loginType == LoginType.ONEKEY_LOGIN.type) {
            PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.OPEN_REACTIVATE_VIEW.stage)
        }
    }

    /**
     * Module-visible, so listeners can report a cancel on the whole-account dialog for the
     * matching login flow.
     */
    internal fun reportReactivateCancel(loginType: Int) {
        if (loginType == LoginType.SMS_LOGIN.type) {
            PorteUITracking.reportSmsLogin(SmsLoginStage.CLICK_REACTIVATE_CANCEL.stage)
        } else if (loginType == LoginType.PWD_LOGIN.type) {
            PorteUITracking.reportPwdLogin(PwdLoginStage.CLICK_REACTIVATE_CANCEL.stage)
        } else if (loginType == LoginType.ONEKEY_LOGIN.type) {
            PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.CLICK_REACTIVATE_CANCEL.stage)
        }
    }

    /**
     * Confirm counterpart to reportReactivateCancel, using the same three-way mapping.
     */
    internal fun reportReactivateConfirm(loginType: Int) {
        if (loginType == LoginType.SMS_LOGIN.type) {
            PorteUITracking.reportSmsLogin(SmsLoginStage.CLICK_REACTIVATE_CONFIRM.stage)
        } else if (loginType == LoginType.PWD_LOGIN.type) {
            PorteUITracking.reportPwdLogin(PwdLoginStage.CLICK_REACTIVATE_CONFIRM.stage)
        } else if (loginType == LoginType.ONEKEY_LOGIN.type) {
            PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.CLICK_REACTIVATE_CONFIRM.stage)
        }
    }

    /**
     * Counterpart to reportReactivateOpenView for the business-account dialog. It is called from
     * showReactivateBizDialog, including when reactivateAccount chains into that dialog.
     */
    private fun reportReactivateBizOpenView(loginType: Int) {
        if (loginType == LoginType.SMS_LOGIN.type) {
            PorteUITracking.reportSmsLogin(SmsLoginStage.OPEN_REACTIVATE_BIZ_VIEW.stage)
        } else if (loginType == LoginType.PWD_LOGIN.type) {
            PorteUITracking.reportPwdLogin(PwdLoginStage.OPEN_REACTIVATE_BIZ_VIEW.stage)
        } else if (loginType == LoginType.ONEKEY_LOGIN.type) {
            PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.OPEN_REACTIVATE_BIZ_VIEW.stage)
        }
    }

    /**
     * Cancel tracking for the business-account dialog. Types outside the three handled ones are
     * ignored.
     */
    internal fun reportReactivateBizCancel(loginType: Int) {
        if (loginType == LoginType.SMS_LOGIN.type) {
            PorteUITracking.reportSmsLogin(SmsLoginStage.CLICK_REACTIVATE_BIZ_CANCEL.stage)
        } else if (loginType == LoginType.PWD_LOGIN.type) {
            PorteUITracking.reportPwdLogin(PwdLoginStage.CLICK_REACTIVATE_BIZ_CANCEL.stage)
        } else if (loginType == LoginType.ONEKEY_LOGIN.type) {
            PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.CLICK_REACTIVATE_BIZ_CANCEL.stage)
        }
    }

    /**
     * Confirm tracking for the business-account dialog, mapped the same way as the other helpers.
     */
    internal fun reportReactivateBizConfirm(loginType: Int) {
        if (loginType == LoginType.SMS_LOGIN.type) {
            PorteUITracking.reportSmsLogin(SmsLoginStage.CLICK_REACTIVATE_BIZ_CONFIRM.stage)
        } else if (loginType == LoginType.PWD_LOGIN.type) {
            PorteUITracking.reportPwdLogin(PwdLoginStage.CLICK_REACTIVATE_BIZ_CONFIRM.stage)
        } else if (loginType == LoginType.ONEKEY_LOGIN.type) {
            PorteUITracking.reportOneKeyLogin(OneKeyLoginStage.CLICK_REACTIVATE_BIZ_CONFIRM.stage)
        }
    }
}
