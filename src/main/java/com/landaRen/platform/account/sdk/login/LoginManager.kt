/*
 * Runs every login, logout, token and account-check request of the SDK. Most public entries first
 * check PorteInfo.applicationContext, then build a LoginApiService with HttpUtils, sign one
 * parameter map with RequestUtils and subscribe on dispatchDefault(). Success goes to a named
 * handler object; failures go to a lambda that usually reports the URL through
 * loginRequestErrorReport before calling the caller's callback. Login results end in afterLogin,
 * afterSTokenLogin or afterGameTokenLogin, which pass through reactivation, real-name or
 * switch-account steps before PorteAccountManager saves the account. The only state held here is
 * loginFlowErrorListener and phoneActionTypeMap, whose cached actionType loginByMobileCaptcha
 * sends.
 */
package com.landaren.platform.account.sdk.login

import android.app.Activity

import com.landaren.platform.account.sdk.Porte
import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.bean.ReactivateBaseInfo
import com.landaren.platform.account.sdk.callback.ICheckRealNameCallback
import com.landaren.platform.account.sdk.callback.ICommonCallback
import com.landaren.platform.account.sdk.callback.ICrossLoginCallback
import com.landaren.platform.account.sdk.callback.IExchangeTokenCallback
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.callback.ILoginFlowErrorListener
import com.landaren.platform.account.sdk.callback.ILogoutCallback
import com.landaren.platform.account.sdk.callback.IOneKeyLoginAuthCallback
import com.landaren.platform.account.sdk.callback.IOneKeyLoginGetPhoneCallback
import com.landaren.platform.account.sdk.callback.IRefreshTokenCallback
import com.landaren.platform.account.sdk.callback.ISendCaptchaCallback
import com.landaren.platform.account.sdk.config.PorteBoxConfigManager
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.constant.TokenType
import com.landaren.platform.account.sdk.db.AccountDao
import com.landaren.platform.account.sdk.entity.GetTokenByOldTokenEntity
import com.landaren.platform.account.sdk.entity.LoginEntity
import com.landaren.platform.account.sdk.entity.SwitchConfig
import com.landaren.platform.account.sdk.entity.TokenEntity
import com.landaren.platform.account.sdk.login.realname.RealNameManager
import com.landaren.platform.account.sdk.login.shanyan.ShanyanUtils
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.network.HttpUtils
import com.landaren.platform.account.sdk.network.NetworkProgress
import com.landaren.platform.account.sdk.network.RequestStage
import com.landaren.platform.account.sdk.network.RequestUtils
import com.landaren.platform.account.sdk.network.customSubscribe
import com.landaren.platform.account.sdk.network.dispatchDefault
import com.landaren.platform.account.sdk.network.progressSubscribe
import com.landaren.platform.account.sdk.network.simpleSubscribe
import com.landaren.platform.account.sdk.report.PorteReportUtils
import com.landaren.platform.account.sdk.risk.ICheckRiskVerifiedCallback
import com.landaren.platform.account.sdk.risk.RiskManager
import com.landaren.platform.account.sdk.ui.IPorteDialogEventListener
import com.landaren.platform.account.sdk.ui.IPorteRealNameEventListener
import com.landaren.platform.account.sdk.ui.ISwitchAccountMysCallback
import com.landaren.platform.account.sdk.ui.PorteCustomDialogType
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.utils.PorteH5logUtils
import com.landaren.platform.account.sdk.utils.PorteLogUtils
import com.landaren.platform.account.sdk.utils.RSAUtils

import java.util.concurrent.TimeUnit

import org.json.JSONObject

import retrofit2.Response

/**
 * 登录管理器
 */
object LoginManager {

    // 登录事件流中请求错误监听器
    var loginFlowErrorListener: ILoginFlowErrorListener? = null
        /**
         * Within this object only registerLoginFlowErrorListener assigns the listener, and
         * loginRequestErrorReport is the only reader, so outside code cannot clear it through this
         * property.
         */
        private set

    // 发送登录验证码时下发的actionType缓存，以手机号为键
    internal val phoneActionTypeMap: MutableMap<String, String?> = mutableMapOf()

    /**
     * 注册登录事件流错误监听器
     * @param listener ILoginFlowErrorListener
     */
    fun registerLoginFlowErrorListener(listener: ILoginFlowErrorListener) {
        // Only one listener is held, so registering again replaces the previous one rather than
        // adding a second.
        loginFlowErrorListener = listener
    }

    /**
     * 登录：密码登录
     * @param activity Activity
     * @param username String
     * @param password String
     * @param callback ILoginCallback?
     */
    fun login(
        activity: Activity,
        username: String,
        password: String,
        callback: ILoginCallback?
    ) {
        // 检测登录SDK是否初始化完成
        PorteH5logUtils.report("porte", "password_login", hashMapOf("msg" to username))
        // The H5 log report on the line above runs before this check, so the attempt is logged
        // even when the SDK is not initialised and the call fails with -20001.
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        // Login start is reported only after the init check passes, so calls that fail with -20001
        // are never counted as a started password login.
        PorteReportUtils.reportLoginStart(LoginType.PWD_LOGIN.type)

        // The public entry always sends an empty aigisParam. loginByPassword takes it as a
        // separate argument so that internal callers can resend the same credentials with a
        // non-empty value.
        loginByPassword(activity, "", username, password, callback)
    }

    /**
     * 登录：登录/注册，统一的短信验证码登录
     * @param activity Activity
     * @param areaCode String
     * @param phoneNumber String
     * @param phoneCaptcha String
     * @param callback ILoginCallback?
     */
    fun login(
        activity: Activity,
        areaCode: String,
        phoneNumber: String,
        phoneCaptcha: String,
        callback: ILoginCallback?
    ) {
        // 检测登录SDK是否初始化完成
        PorteH5logUtils.report("porte", "captcha_login", hashMapOf("msg" to phoneNumber))
        // As in password login, the captcha_login H5 report is sent before this check and still
        // goes out when the call then fails with -20001.
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        // The SMS login start is reported only after the SDK is known to be initialised.
        PorteReportUtils.reportLoginStart(LoginType.SMS_LOGIN.type)
        // loginByMobileCaptcha looks up phoneActionTypeMap with the unencrypted phoneNumber. The
        // number must match, character for character, the one passed to loginSendPhoneCaptcha, or
        // a null action_type is sent.
        loginByMobileCaptcha(activity, areaCode, phoneNumber, phoneCaptcha, callback)
    }

    /**
     * 登录：发送登录验证码
     * @param activity Activity
     * @param areaCode String
     * @param phoneNumber String
     * @param callback ISendCaptchaCallback?
     */
    fun loginSendPhoneCaptcha(
        activity: Activity,
        areaCode: String,
        phoneNumber: String,
        callback: ISendCaptchaCallback?
    ) {
        // 检测登录SDK是否初始化完成
        if (PorteInfo.applicationContext == null) {
            // Unlike the login entries, sending a captcha writes no H5 log and no login-start
            // report before or after this check.
            callback?.onFailed(-20001, "")
            return
        }
        // An empty aigisParam is sent here too; sendLoginCaptcha is internal and also accepts a
        // non-empty one.
        sendLoginCaptcha(activity, "", areaCode, phoneNumber, callback)
    }

    /**
     * 登录：游戏token登录
     * @param activity Activity?
     * @param accountId Int
     * @param gameToken String
     */
    fun loginByGameToken(
        activity: Activity?,
        accountId: Int,
        gameToken: String,
        loginType: Int?,
        accountType: Int?,
        nickName: String?,
        showLoading: Boolean,
        callback: ILoginCallback?
    ) {
        // 检测登录SDK是否初始化完成
        PorteH5logUtils.report("porte", "gametoken_login", hashMapOf("msg" to accountId))
        // The accountId is logged before the init check, so it is reported even when this method
        // fails with -20001.
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        // The service is built against the login base URL. A null service means no request can be
        // made, and the caller gets -20018 without any network call.
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            callback?.onFailed(-20018, "")
            return
        }
        // The same map is passed to createSign and createBody, so the signature covers exactly the
        // fields sent in the body: account_id as an Int and game_token as given.
        val params = hashMapOf<String, Any?>(
            Pair("account_id", accountId),
            Pair("game_token", gameToken)
        )
        // customSubscribe receives showLoading as its dialog flag. The success handler is given
        // the caller's loginType, accountType and nickName, so those values travel with the
        // request rather than being read from the response.
        service.getTokenByGameToken(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .customSubscribe(
                RequestStage.LOGIN.value,
                showLoading,
                LoginManagerLoginByGameToken1(activity, accountId, loginType, accountType, nickName, callback),
                { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.GET_TOKEN_BY_GAME_TOKEN,
                        msg ?: ""
                    )
                    // A missing status code falls back to -20000 and a missing message to an empty
                    // string, so the callback always receives non-null values.
                    callback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 登录：旧版SToken登录
     * @param stuid String
     * @param stoken String
     */
    @Deprecated("米游社线上已不再使用")
    fun loginBySToken(
        stuid: String,
        stoken: String,
        loginType: Int?,
        accountType: Int?,
        callback: ILoginCallback?
    ) {
        // 检测登录SDK是否初始化完成
        PorteH5logUtils.report("porte", "old_stoken_login", hashMapOf("msg" to stuid))
        // The stuid is logged before this check, the same order used by the other login entries.
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        // A null service fails with -20018 before the cookie is built, so no credentials are
        // formatted when no request can be made.
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            callback?.onFailed(-20018, "")
            return
        }
        // The credentials travel only in the cookie as "stuid=<stuid>;stoken=<stoken>". With no
        // body fields, the sign is computed over an empty map.
        service.getTokenBySToken(
            cookie = "stuid=$stuid;stoken=$stoken",
            sign = RequestUtils.createSign(HashMap())
        )
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.LOGIN.value,
                LoginBySTokenCallback(stuid, loginType, accountType, callback),
                { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.GET_TOKEN_BY_S_TOKEN,
                        msg ?: ""
                    )
                    // Failures were already reported to loginRequestErrorReport with
                    // GET_TOKEN_BY_S_TOKEN before the caller hears of them here.
                    callback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 登录：手机号码一键登录--获取号码对应运营商、脱敏信息、校验token
     * @param callback IOneKeyLoginGetPhoneCallback?
     * @param timeout Int
     */
    fun oneKeyLoginGetPhone(
        callback: IOneKeyLoginGetPhoneCallback?,
        timeout: Int
    ) {
        // 检测SDK初始化完成
        if (PorteInfo.applicationContext == null) {
            // Without an application context neither the box config nor ShanyanUtils is touched,
            // and the callback gets -20001.
            callback?.onFailed(-20001, "")
            return
        }
        // The box config's phone blacklist is consulted first: on a maker it lists, the carrier is
        // asked with the timeout that maker's config gives.
        PorteBoxConfigManager.fetch(PorteInfo.env)
        // fetch is started before whenBoxReady registers its block, so the config request is
        // already under way. The caller's timeout is also given to whenBoxReady as a Long.
        PorteBoxConfigManager.whenBoxReady({
            // takeIf keeps the matched entry only when its disabled flag is true. A null result
            // from checkManufacturer and an entry with disabled false both end as null here.
            val listed = PorteBoxConfigManager.checkManufacturer()?.takeIf { it.disabled }
            // Example: the caller passes 5 and the matched entry is disabled with a timeout of 3,
            // so ShanyanUtils.init gets 3. With no disabled entry, or an entry without a timeout,
            // init gets the caller's 5.
            ShanyanUtils.init(callback, listed?.timeout?.toInt() ?: timeout)
        }, timeout.toLong())
    }

    /**
     * 登录：手机号码一键登录--获取加密token
     */
    fun oneKeyLogin(
        activity: Activity,
        callback: ILoginCallback?
    ) {
        // 检测登录SDK是否初始化完成
        if (PorteInfo.applicationContext == null) {
            // No progress indicator has been started yet at this point, so this early return needs
            // no onNetworkStop call.
            callback?.onFailed(-20001, "")
            return
        }
        // The one-key start is reported before the carrier auth begins, so it is counted even when
        // loginAuth later fails.
        PorteReportUtils.reportOnekeyLoginStart()
        // The LOGIN-stage progress shown here is stopped in onFailed below. On success
        // loginByFlash takes over, and it stops the progress itself on its own failure paths.
        NetworkProgress.getListener()?.onNetworkStart(RequestStage.LOGIN.value)
        ShanyanUtils.loginAuth(
            object : IOneKeyLoginAuthCallback {
                override fun onSuccess(flashToken: String) {
                    // The flash token is handed straight to loginByFlash with the same activity
                    // and callback; no result reaches the caller until that request finishes.
                    loginByFlash(activity, flashToken, callback)
                }

                override fun onFailed(errCode: Int, errMsg: String) {
                    // Progress is stopped before the caller hears of the failure, so a dialog
                    // driven by the listener is gone when onFailed runs.
                    NetworkProgress.getListener()?.onNetworkStop()
                    callback?.onFailed(errCode, errMsg)
                }
            }
        )
    }

    /**
     * 退出登录
     * @param type [ENUM]LogoutType
     * @param account Account?
     * @param callback ILogoutCallback?
     */
    fun logout(type: LogoutType, account: Account?, callback: ILogoutCallback?) {
        // The logout type is logged before the init check, so it is reported even when logout
        // fails with -20001.
        PorteH5logUtils.report("porte", "logout", hashMapOf("msg" to type))
        // 检测登录SDK是否初始化完成
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        when (type) {
            // Only the in-memory current account is dropped. Stored accounts are left untouched,
            // and the callback succeeds at once with no network call.
            LogoutType.GAME_LOGOUT -> {
                // 仅清理内存中的登录态
                PorteAccountManager.clearCurrentAccount()
                callback?.onSuccess()
            }
            // DELETE and TOKEN run the same code and differ only in the third argument to
            // clearAccount: true here, false under TOKEN.
            LogoutType.DELETE -> {
                // 清理存储中的登录态（磁盘）
                val accountStruct = account
                // Without an account there is nothing to clear, and the caller gets -20002 with an
                // empty message.
                if (accountStruct == null) {
                    callback?.onFailed(-20002, "")
                } else {
                    PorteAccountManager.clearAccount(
                        accountStruct.mid,
                        accountStruct.loginType,
                        true
                    )
                    callback?.onSuccess()
                }
                return
            }
            // Like DELETE but with false as the last clearAccount argument. No server request is
            // made in either branch.
            LogoutType.TOKEN -> {
                // 清理存储中的登录态（磁盘）
                val accountStruct = account
                if (accountStruct == null) {
                    callback?.onFailed(-20002, "")
                } else {
                    PorteAccountManager.clearAccount(
                        accountStruct.mid,
                        accountStruct.loginType,
                        false
                    )
                    callback?.onSuccess()
                }
                return
            }
            LogoutType.SERVER -> {
                // 退出
                PorteReportUtils.reportLogoutStart()
                // The copy is taken before anything is cleared, so mid, token and loginType are
                // still at hand for logoutServer after local state has been wiped.
                val accountCopy = account?.copy()
                // 1.清理内存及存储中的登录态（磁盘）
                // 2.服务器端登出
                PorteAccountManager.clearCurrentAccount()

                // Local state is cleared before the server call, so the user counts as logged out
                // locally even if the server request fails. A null account passes a null mid and
                // the UN_KNOWN type.
                PorteAccountManager.clearAccount(
                    accountCopy?.mid,
                    accountCopy?.loginType ?: LoginType.UN_KNOWN.type,
                    true
                )
                // A null account reaches logoutServer with a null mid, which makes it report
                // -20002 after the local clears above have already run.
                logoutServer(
                    accountCopy?.mid,
                    accountCopy?.getToken(),
                    accountCopy?.loginType ?: LoginType.UN_KNOWN.type,
                    true,
                    object : ILogoutCallback {
                        override fun onSuccess() {
                            callback?.onSuccess()
                        }

                        override fun onFailed(errCode: Int, errMsg: String) {
                            callback?.onFailed(errCode, errMsg)
                        }
                    }
                )
            }
        }
    }

    /**
     * 登出-服务器
     * @param mid String?
     * @param token TokenEntity?
     * @param deleteAccount Boolean
     * @param callback ILogoutCallback?
     */
    internal fun logoutServer(
        mid: String?,
        token: TokenEntity?,
        loginType: Int,
        deleteAccount: Boolean,
        callback: ILogoutCallback?
    ) {
        // Both mid and token are required. An empty mid counts the same as a null one, and the
        // check runs before any service is built.
        if (mid.isNullOrEmpty() || token == null) {
            callback?.onFailed(-20002, "登录态失效，请重新登录")
            return
        }
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            callback?.onFailed(-20018, "")
            return
        }
        // The token goes into the map as a TokenEntity object, so both its serialisation in the
        // body and its form in the signature are left to RequestUtils.
        val params = hashMapOf<String, Any?>(
            Pair("mid", mid),
            Pair("token", token)
        )
        // Unlike most requests in this object, failures of this call skip loginRequestErrorReport
        // and go straight to the callback with the usual -20000 fallback.
        service.logout(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .simpleSubscribe(
                LogoutServerHandler(deleteAccount, mid, loginType, callback),
                { (statusCode, msg) ->
                    callback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 多账号相关-切换账号登陆
     * @param activity Activity
     * @param aid String
     * @param callback ILoginCallback?
     */
    fun loginSwitch(
        activity: Activity,
        aid: String,
        callback: ILoginCallback?
    ) {
        // 检测登录SDK是否初始化完成
        PorteH5logUtils.report("porte", "mys_account_list_login", hashMapOf("msg" to aid))
        // The switch target aid is logged before the init check.
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        // The account is looked up among stored accounts by aid. If it is missing, no request is
        // sent and the caller gets -20002.
        val account = PorteAccountManager.getAccount(aid)
        if (account == null) {
            // 未登录
            PorteH5logUtils.report(
                "login",
                "mys_account_list_login",
                hashMapOf("msg" to "not find account: $aid")
            )
            // The missing aid is logged under the "login" category first, so the failure can be
            // traced even though the caller only sees -20002.
            callback?.onFailed(-20002, "登录态失效，请重新登录")
            return
        }

        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            callback?.onFailed(-20018, "")
            return
        }
        // refresh is always true. mid and token come from the stored account, not from the current
        // in-memory one.
        val params = hashMapOf<String, Any?>(
            Pair("mid", account.mid),
            Pair("token", account.getToken()),
            Pair("refresh", true)
        )
        // Every switch goes through loginVerify whatever the stored account's tokenType is, and
        // the loading dialog is always user-cancellable here.
        service.loginVerify(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .customSubscribe(
                stage = RequestStage.LOGIN.value,
                isDialogUserCancellable = true,
                success = LoginSwitchCallback(account, activity, callback),
                error = { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.LOGIN_VERIFY,
                        msg ?: ""
                    )
                    callback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 登录：多账号列表切换账号登陆
     * @param activity Activity
     * @param aid String
     * @param callback ILoginCallback?
     */
    fun login(
        activity: Activity,
        aid: String,
        callback: ILoginCallback?
    ) {
        // There is no init check in this method. Both branches below call methods that make that
        // check themselves before any request.
        PorteH5logUtils.report("porte", "account_list_login", hashMapOf("msg" to aid))
        // The account comes from the stored list by aid. If it is absent the caller gets -20002
        // with an empty message, unlike loginSwitch, which sends a message text.
        val account = PorteAccountManager.getAccount(aid)
        if (account == null) {
            // 未登录
            PorteH5logUtils.report(
                "login",
                "account_list_login",
                hashMapOf("msg" to "not find account: $aid")
            )
            callback?.onFailed(-20002, "")
            return
        }
        when (account.tokenType) {
            // Game-token accounts are logged in again through loginByGameToken with their stored
            // aid parsed as an Int and a visible loading dialog.
            TokenType.TOKEN_TYPE_GAME_TOKEN.type -> {
                loginByGameToken(
                    activity,
                    account.aid?.toIntOrNull() ?: return,
                    account.tokenStr ?: return,
                    account.loginType,
                    account.accountType,
                    account.nickName,
                    showLoading = true,
                    callback = callback
                )
            }
            TokenType.TOKEN_TYPE_STOKEN.type -> {
                // STOKEN accounts are checked through loginVerify with a cancellable dialog.
                loginVerify(activity, account, callback, true)
            }
        }
    }

    /**
     * 后台登录态校验，按当前账号的token类型走对应的校验流程
     * @param activity Activity?
     * @param callback ILoginCallback?
     * @param showLoading Boolean
     */
    fun loginCheck(
        activity: Activity?,
        callback: ILoginCallback?,
        showLoading: Boolean = true
    ) {
        // The check is logged before the account is read, so calls with no logged account are
        // still reported.
        PorteH5logUtils.report("porte", "login_check")
        // With no logged account, currentAccount?.tokenType is null and matches neither branch, so
        // no request is made.
        val currentAccount = PorteAccountManager.getLoggedAccount()
        when (currentAccount?.tokenType) {
            // The game-token path always passes showLoading = false and ignores the caller's flag;
            // only the STOKEN path honours it.
            TokenType.TOKEN_TYPE_GAME_TOKEN.type -> {
                // 老版token类型，走游戏token登录
                loginByGameToken(
                    activity,
                    currentAccount.aid?.toIntOrNull() ?: return,
                    currentAccount.tokenStr ?: return,
                    currentAccount.loginType,
                    currentAccount.accountType,
                    currentAccount.nickName,
                    showLoading = false,
                    callback = callback
                )
            }
            // For STOKEN accounts the caller's showLoading decides whether the dialog is
            // user-cancellable.
            TokenType.TOKEN_TYPE_STOKEN.type -> {
                loginVerify(
                    activity,
                    currentAccount,
                    callback,
                    showLoading
                )
            }
        }
    }

    /**
     * 登录校验sToken
     */
    private fun loginVerify(
        activity: Activity?,
        account: Account?,
        loginCallback: ILoginCallback?,
        showLoading: Boolean
    ) {
        // 检测登录SDK是否初始化完成
        if (PorteInfo.applicationContext == null) {
            // loginVerify makes its own init check because loginCheck and login(aid) call it
            // without one.
            loginCallback?.onFailed(-20001, "")
            return
        }
        // account is nullable here although both callers pass a non-null one; a null still ends
        // with -20002 and a message.
        if (account == null) {
            // 未登录
            loginCallback?.onFailed(-20002, "登录态失效，请重新登录")
            return
        }

        // This builds the same loginVerify request as loginSwitch, but the success handler here is
        // LoginVerifyCallback and the dialog flag comes from the caller.
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            loginCallback?.onFailed(-20018, "")
            return
        }
        // refresh is always sent as true, as in loginSwitch and loginRefresh.
        val params = hashMapOf<String, Any?>(
            Pair("mid", account.mid),
            Pair("token", account.getToken()),
            Pair("refresh", true)
        )
        service.loginVerify(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .customSubscribe(
                stage = RequestStage.LOGIN.value,
                isDialogUserCancellable = showLoading,
                success = LoginVerifyCallback(account, loginCallback, activity),
                error = { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.LOGIN_VERIFY,
                        msg ?: ""
                    )
                    loginCallback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 刷新当前登录账号信息
     *
     * @param callback ILoginCallback
     */
    fun refreshAccount(callback: ILoginCallback?) {
        // The logged account is read first so its aid and mid can go into the report. Both values
        // may be null when nobody is logged in.
        val account = PorteAccountManager.getLoggedAccount()
        PorteH5logUtils.report(
            "account",
            "login_refresh",
            hashMapOf(
                "aid_param" to account?.aid,
                "mid_param" to account?.mid
            )
        )
        // When nobody is logged in, that fact is logged separately and the caller gets -20002 with
        // an empty message.
        if (account == null) {
            // 未登录
            PorteH5logUtils.report(
                "login",
                "refreshAccount",
                hashMapOf("msg" to "current account is null")
            )
            callback?.onFailed(-20002, "")
            return
        }
        // Only mid and token are passed on. What LoginRefreshCallback does with the fresh user
        // info is decided by that handler.
        loginRefresh(account.mid, account.getToken(), callback)
    }

    /**
     * 登录后用户信息刷新-检验token刷新
     * @param mid String
     * @param token TokenEntity
     */
    private fun loginRefresh(mid: String?, token: TokenEntity?, loginCallback: ILoginCallback?) {
        // 检测登录SDK是否初始化完成
        if (PorteInfo.applicationContext == null) {
            // The init check sits here rather than in refreshAccount, so a refresh is logged even
            // when the SDK is not initialised.
            loginCallback?.onFailed(-20001, "")
            return
        }
        // The service is created only after the init check, so a missing context gives -20001
        // rather than -20018.
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            loginCallback?.onFailed(-20018, "")
            return
        }
        val params = hashMapOf<String, Any?>(
            Pair("mid", mid),
            Pair("token", token),
            Pair("refresh", true)
        )
        // simpleSubscribe is used, so no loading stage is shown; a refresh runs without a progress
        // dialog.
        service.getUserInfo(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .simpleSubscribe(
                LoginRefreshCallback(loginCallback),
                { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.GET_USER_INFO,
                        msg ?: ""
                    )
                    loginCallback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 检测真实姓名信息
     * @param realNameCallback ICheckRealNameCallback?
     */
    fun checkRealName(activity: Activity, realNameCallback: ICheckRealNameCallback?) {
        // The check runs before the account read, so an uninitialised SDK gives -20001 even when
        // nobody is logged in.
        if (PorteInfo.applicationContext == null) {
            realNameCallback?.onFailed(-20001, "")
            return
        }
        // This uses getCurrentAccount, while most other methods here use getLoggedAccount.
        val account = PorteAccountManager.getCurrentAccount()
        if (account == null) {
            // 用户未登录
            realNameCallback?.onFailed(-20002, "")
            return
        }
        // No network call is made to decide this. A null or empty identity on the in-memory
        // account starts binding, and anything else succeeds at once.
        if (account.identity.isNullOrEmpty()) {
            PorteH5logUtils.report("porte", "check_real_name")
            RealNameManager.bindRealName(activity, realNameCallback)
        } else {
            realNameCallback?.onSuccess()
        }
    }

    /**
     * 获取action_ticket
     * @param actionType String
     * @param successAction Function1<JSONObject, Unit>
     * @param failedAction Function2<Int, String, Unit>
     */
    fun actionTicket(
        actionType: String,
        sceneType: String?,
        successAction: (JSONObject) -> Unit,
        failedAction: (Int, String) -> Unit
    ) {
        // Both action_type and scene_type are logged, and scene_type may be null in the report.
        PorteH5logUtils.report(
            "porte",
            "action_ticket",
            hashMapOf("action_type" to actionType, "scene_type" to sceneType)
        )
        // Failures reach the caller through the failedAction lambda rather than a callback
        // interface, with the same codes as elsewhere.
        if (PorteInfo.applicationContext == null) {
            failedAction(-20001, "")
            return
        }
        // A logged account is needed because mid and token come from it. Without one, failedAction
        // gets -20002 and no request is made.
        val account = PorteAccountManager.getLoggedAccount()
        if (account == null) {
            failedAction(-20002, "登录态失效，请重新登录")
            return
        }
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            failedAction(-20018, "")
            return
        }
        val params = hashMapOf<String, Any?>(
            Pair("mid", account.mid),
            Pair("token", account.getToken()),
            Pair("action_type", actionType)
        )
        // scene_type is added only when non-null, so a null sceneType is neither signed nor sent
        // rather than sent as null.
        sceneType?.let {
            params["scene_type"] = it
        }
        // The successAction and failedAction lambdas are wrapped together in ActionTicketLambda,
        // so the same failedAction can also be called for failures found inside a successful
        // response.
        service.createActionTicketByToken(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .simpleSubscribe(
                ActionTicketLambda(successAction, failedAction),
                { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.CREATE_ACTION_TICKET_BY_TOKEN,
                        msg ?: ""
                    )
                    // Network failures are reported with CREATE_ACTION_TICKET_BY_TOKEN before
                    // failedAction runs.
                    failedAction(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 交换token
     * @param dstTokenType Int
     * @param mid String
     * @param srcToken TokenEntity
     * @param callback IExchangeTokenCallback?
     */
    fun exchangeToken(
        dstTokenType: Int,
        mid: String,
        srcToken: TokenEntity,
        callback: IExchangeTokenCallback?
    ) {
        // There is no login check here. The caller supplies mid and srcToken directly, so the
        // current account is not consulted.
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            callback?.onFailed(-20018, "")
            return
        }
        // dst_token_type is the caller's Int and src_token is the TokenEntity as passed, so any
        // token pair the server accepts can be exchanged.
        val params = hashMapOf<String, Any?>(
            Pair("dst_token_type", dstTokenType),
            Pair("src_token", srcToken),
            Pair("mid", mid)
        )
        // The VERIFY stage is used for the progress, not LOGIN, since no login state is created by
        // this call.
        service.exchangeToken(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.VERIFY.value,
                ExchangeTokenLambda(callback),
                { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.EXCHANGE_TOKEN,
                        msg ?: ""
                    )
                    callback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 请求登录配置项
     */
    fun fetchLoginConfig(successAction: (SwitchConfig?) -> Unit) {
        // The config comes from the CDN base URL. When no service can be made the method returns
        // quietly and successAction is never called.
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getCdnBaseUrl())
            ?: return
        // This map only feeds the signature; appId and platform are passed to getSwitchStatus as
        // separate arguments. A non-numeric clientType turns into a null platform.
        val params = hashMapOf<String, Any?>(
            Pair("app_id", PorteInfo.appId),
            Pair("platform", PorteInfo.clientType.toIntOrNull())
        )
        // The error lambda does nothing, so on failure successAction is not called at all and the
        // caller must not wait for it.
        service.getSwitchStatus(
            sign = RequestUtils.createSign(params),
            appId = PorteInfo.appId,
            platform = PorteInfo.clientType.toIntOrNull()
        )
            .dispatchDefault()
            .simpleSubscribe(
                FetchLoginConfigLambda(successAction),
                {
                    // 配置拉取失败时忽略
                }
            )
    }

    /**
     * 获取通行证信息-接口验证cookie_token
     */
    internal fun getUserAccountInfoByCookieToken(
        cookieToken: String,
        aid: String,
        mid: String,
        callback: ICommonCallback?,
        isV1Version: Boolean = false
    ) {
        // There is no applicationContext check here, and a null service fails with -20018.
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
            ?: run {
                // The run block returns from the whole method, so cookie building and the request
                // are skipped.
                callback?.onFailed(-20018, "")
                return
            }
        // Example: aid "1", mid "m" and token "t" give "account_id=1;cookie_token=t" for v1 and
        // "account_mid_v2=m;account_id_v2=1;cookie_token_v2=t" otherwise. Only v2 carries the mid.
        val cookie = if (isV1Version) {
            "account_id=$aid;cookie_token=$cookieToken"
        } else {
            "account_mid_v2=$mid;account_id_v2=$aid;cookie_token_v2=$cookieToken"
        }
        // Failures here fall back to -10000 instead of -20000 and skip loginRequestErrorReport.
        service.getUserAccountInfoByCookieToken(
            sign = RequestUtils.createSign(HashMap()),
            cookie = cookie
        )
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.VERIFY.value,
                LoginManagerGetUserAccountInfoByCookieToken1(callback),
                { (statusCode, msg) ->
                    callback?.onFailed(statusCode ?: -10000, msg ?: "")
                }
            )
    }

    /**
     * 获取通行证信息-接口验证ltoken
     */
    internal fun getUserAccountInfoByLToken(
        ltoken: String,
        aid: String,
        mid: String,
        callback: ICommonCallback?,
        isV1Version: Boolean = false
    ) {
        // There is no applicationContext check here, and a null service fails with -20018.
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
            ?: run {
                // As in the cookie-token variant, the run block ends the method before the cookie
                // is built.
                callback?.onFailed(-20018, "")
                return
            }
        // v1 sends "ltoken=<ltoken>;ltuid=<aid>", and v2 adds the mid as ltmid_v2 with _v2 names
        // for the other two. The request body is empty and signed over an empty map.
        val cookie = if (isV1Version) {
            "ltoken=$ltoken;ltuid=$aid"
        } else {
            "ltmid_v2=$mid;ltuid_v2=$aid;ltoken_v2=$ltoken"
        }
        // Failures fall back to -10000 and are not passed to loginRequestErrorReport, matching the
        // cookie-token variant.
        service.getUserAccountInfoByLToken(
            sign = RequestUtils.createSign(HashMap()),
            cookie = cookie
        )
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.VERIFY.value,
                LoginManagerGetUserAccountInfoByLToken1(callback),
                { (statusCode, msg) ->
                    callback?.onFailed(statusCode ?: -10000, msg ?: "")
                }
            )
    }

    /**
     * 根据sToken刷新cookieToken
     */
    fun getCookieTokenBySToken(
        callback: IRefreshTokenCallback?,
        showLoading: Boolean = false
    ) {
        // The refresh is logged before the init check.
        PorteH5logUtils.report("porte", "cookie_token_refresh_V2")
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        // The token must belong to the logged account; without one the caller gets -20002 and no
        // request is made.
        val currentAccount = PorteAccountManager.getLoggedAccount()
        if (currentAccount == null) {
            // 未登录
            callback?.onFailed(-20002, "登录态失效，请重新登录")
            return
        }

        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            callback?.onFailed(-20018, "")
            return
        }
        // The source token is always built from tokenStr tagged as STOKEN, whatever tokenType the
        // account actually holds, and is exchanged for a cookie token.
        val params = hashMapOf<String, Any?>(
            Pair("dst_token_type", TokenType.TOKEN_TYPE_COOKIE_TOKEN.type),
            Pair("src_token", TokenEntity(currentAccount.tokenStr, TokenType.TOKEN_TYPE_STOKEN.type)),
            Pair("mid", currentAccount.mid)
        )
        // This is the same exchangeToken call as exchangeToken(), but the cancellable-dialog flag
        // comes from showLoading, which defaults to false.
        service.exchangeToken(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .customSubscribe(
                stage = RequestStage.VERIFY.value,
                isDialogUserCancellable = showLoading,
                success = GetCookieTokenBySTokenLambda(callback),
                error = { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.EXCHANGE_TOKEN,
                        msg ?: ""
                    )
                    callback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 根据sToken刷新cookieToken（旧版接口）
     */
    fun getCookieTokenBySTokenV1(
        callback: IRefreshTokenCallback?,
        showLoading: Boolean = false
    ) {
        // 检测登录SDK是否初始化完成
        PorteH5logUtils.report("porte", "cookie_token_refresh")
        // The v1 refresh is logged under a separate event name from the v2 one.
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        // The v1 route also needs a logged account, since both cookie values come from it.
        val currentAccount = PorteAccountManager.getLoggedAccount()
        if (currentAccount == null) {
            // 未登录
            callback?.onFailed(-20002, "登录态失效，请重新登录")
            return
        }

        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            callback?.onFailed(-20018, "")
            return
        }
        // v1 sends the stoken and mid in the cookie as "stoken=<tokenStr>;mid=<mid>" with an empty
        // signed body, instead of an exchangeToken body.
        service.getCookieAccountInfoBySToken(
            sign = RequestUtils.createSign(HashMap()),
            cookie = "stoken=${currentAccount.tokenStr};mid=${currentAccount.mid}"
        )
            .dispatchDefault()
            .customSubscribe(
                stage = RequestStage.VERIFY.value,
                isDialogUserCancellable = showLoading,
                success = GetCookieTokenBySTokenV1Lambda(callback),
                error = { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.GET_COOKIE_TOKEN_BY_S_TOKEN,
                        msg ?: ""
                    )
                    callback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 刷新LToken
     */
    fun getLTokenBySToken(callback: IRefreshTokenCallback?) {
        // 检测登录SDK是否初始化完成
        PorteH5logUtils.report("porte", "l_token_refresh_V2")
        // The init check comes after the report, as in the cookie-token refresh.
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        // Without a logged account the caller gets -20002 and no service is built.
        val currentAccount = PorteAccountManager.getLoggedAccount()
        if (currentAccount == null) {
            // 未登录
            callback?.onFailed(-20002, "登录态失效，请重新登录")
            return
        }

        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            callback?.onFailed(-20018, "")
            return
        }
        // The parameters match getCookieTokenBySToken except that the destination type is LTOKEN.
        val params = hashMapOf<String, Any?>(
            Pair("dst_token_type", TokenType.TOKEN_TYPE_LTOKEN.type),
            Pair("src_token", TokenEntity(currentAccount.tokenStr, TokenType.TOKEN_TYPE_STOKEN.type)),
            Pair("mid", currentAccount.mid)
        )
        // progressSubscribe is used here, so unlike the cookie-token refresh there is no caller
        // choice about the dialog.
        service.exchangeToken(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.VERIFY.value,
                LoginManagerGetLTokenBySToken1(callback),
                { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.EXCHANGE_TOKEN,
                        msg ?: ""
                    )
                    callback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 刷新LToken（旧版接口）
     */
    fun getLTokenBySTokenV1(callback: IRefreshTokenCallback?) {
        // 检测登录SDK是否初始化完成
        PorteH5logUtils.report("porte", "l_token_refresh")
        // The v1 LToken refresh is logged under its own event name.
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        // A logged account supplies the stoken and mid for the cookie.
        val currentAccount = PorteAccountManager.getLoggedAccount()
        if (currentAccount == null) {
            // 未登录
            callback?.onFailed(-20002, "登录态失效，请重新登录")
            return
        }

        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            callback?.onFailed(-20018, "")
            return
        }
        // The cookie format matches the v1 cookie-token refresh; only the endpoint and the handler
        // differ.
        service.getLTokenBySToken(
            sign = RequestUtils.createSign(HashMap()),
            cookie = "stoken=${currentAccount.tokenStr};mid=${currentAccount.mid}"
        )
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.VERIFY.value,
                LoginManagerGetLTokenBySTokenV11(callback),
                { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.GET_LTOKEN_BY_S_TOKEN,
                        msg ?: ""
                    )
                    callback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 登录：短信登录
     * @param activity Activity
     * @param areaCode String
     * @param mobile String
     * @param captcha String
     * @param loginCallback ILoginCallback?
     */
    private fun loginByMobileCaptcha(
        activity: Activity,
        areaCode: String,
        mobile: String,
        captcha: String,
        loginCallback: ILoginCallback?
    ) {
        // No init check here; the public login() overload has already made it.
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            loginCallback?.onFailed(-20018, "")
            return
        }
        // mobile and area_code are RSA-encrypted with the public key, but captcha is sent as
        // entered.
        val encryptedMobile = RSAUtils.encryptByPublicKey(mobile)
        // The action_type lookup uses the plain mobile, not the encrypted one. If no captcha was
        // sent for that exact number, the map yields null and a null action_type is signed and
        // sent.
        val params = hashMapOf<String, Any?>(
            Pair("area_code", RSAUtils.encryptByPublicKey(areaCode)),
            Pair("mobile", encryptedMobile),
            Pair("captcha", captcha),
            Pair("action_type", phoneActionTypeMap[mobile])
        )
        // The request runs under the LOGIN progress stage, which progressSubscribe drives.
        service.loginByMobileCaptcha(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.LOGIN.value,
                LoginManagerLoginByMobileCaptcha1(activity, loginCallback, mobile),
                { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.LOGIN_BY_MOBILE_CAPTCHA,
                        msg ?: ""
                    )
                    loginCallback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 登录：密码登录
     * @param activity Activity
     * @param aigisParam String
     * @param username String
     * @param password String
     * @param loginCallback ILoginCallback?
     */
    internal fun loginByPassword(
        activity: Activity,
        aigisParam: String,
        username: String,
        password: String,
        loginCallback: ILoginCallback?
    ) {
        // Reached from the public login() after its init check, so only the service needs checking
        // here.
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            loginCallback?.onFailed(-20018, "")
            return
        }
        // Both account name and password are RSA-encrypted; the body holds only ciphertext for
        // these two fields.
        val encryptedPassword = RSAUtils.encryptByPublicKey(password)
        val params = hashMapOf<String, Any?>(
            Pair("account", RSAUtils.encryptByPublicKey(username)),
            Pair("password", encryptedPassword)
        )
        // aigis is passed beside sign and body and is not part of the signed map, so changing it
        // does not change the signature.
        service.loginByPassword(
            aigis = aigisParam,
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.LOGIN.value,
                LoginByPasswordCallback(activity, username, loginCallback, password),
                { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.LOGIN_BY_PASSWORD,
                        msg ?: ""
                    )
                    loginCallback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 拉起系统验证时，会回调FlashToken，SDK用FlashToken换取登录态
     * @param activity Activity
     * @param flashToken String
     * @param loginCallback ILoginCallback?
     */
    internal fun loginByFlash(
        activity: Activity,
        flashToken: String,
        loginCallback: ILoginCallback?
    ) {
        // oneKeyLogin started the progress indicator, so every failure exit here must stop it;
        // this early return does that before -20018.
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            NetworkProgress.getListener()?.onNetworkStop()
            loginCallback?.onFailed(-20018, "")
            return
        }
        val params = hashMapOf<String, Any?>(
            Pair("flash_token", flashToken)
        )
        // simpleSubscribe starts no progress of its own; the one started in oneKeyLogin is still
        // running, and the error lambda stops it.
        service.loginByFlash(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .simpleSubscribe(
                LoginManagerLoginByFlash1(activity, loginCallback),
                { (statusCode, msg) ->
                    NetworkProgress.getListener()?.onNetworkStop()
                    // The error is reported only after progress has been stopped, then the caller
                    // is told.
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.LOGIN_BY_FLASH,
                        msg ?: ""
                    )
                    loginCallback?.onFailed(statusCode ?: -20000, msg ?: "")
                }
            )
    }

    /**
     * 登录：发送验证码
     * @param activity Activity
     * @param aigisParam String
     * @param areaCode String
     * @param mobile String
     * @param sendCaptchaCallback ISendCaptchaCallback?
     */
    internal fun sendLoginCaptcha(
        activity: Activity,
        aigisParam: String,
        areaCode: String,
        mobile: String,
        sendCaptchaCallback: ISendCaptchaCallback?
    ) {
        // The public loginSendPhoneCaptcha has already made the init check before this is reached.
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            sendCaptchaCallback?.onFailed(-20018, "")
            return
        }
        // The mobile and the area code are each encrypted. The plain values are kept for the
        // handler.
        val encryptedMobile = RSAUtils.encryptByPublicKey(mobile)
        val params = hashMapOf<String, Any?>(
            Pair("area_code", RSAUtils.encryptByPublicKey(areaCode)),
            Pair("mobile", encryptedMobile)
        )
        // aigis sits outside the signed map here too. A retry with a filled aigisParam keeps the
        // same sign.
        service.sendLoginCaptcha(
            aigis = aigisParam,
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.VERIFY.value,
                SendLoginCaptchaHandler(activity, mobile, sendCaptchaCallback, areaCode),
                { (statusCode, msg) ->
                    loginRequestErrorReport(
                        PorteInfo.getLoginBaseUrl(),
                        LoginRequestPath.SEND_LOGIN_CAPTCHA,
                        msg ?: ""
                    )
                    // Failure here falls back to -10000, not the -20000 used by the login
                    // requests.
                    sendCaptchaCallback?.onFailed(statusCode ?: -10000, msg ?: "")
                }
            )
    }

    /**
     * 登录功能相关-登录之后流程集成处理
     * @param activity Activity
     * @param loginType [ENUM]LoginType
     * @param entity LoginEntity?
     * @param callback ILoginCallback
     */
    fun afterLogin(
        activity: Activity,
        loginType: LoginType,
        entity: LoginEntity?,
        callback: ILoginCallback?,
        loginName: String? = null,
        nickName: String? = null,
        isBindPhone: Boolean = false
    ) {
        // PorteInfo.loginType keeps the requested type even when isBindPhone switches the
        // account's own type to SMS_LOGIN below.
        PorteInfo.loginType = loginType.type
        // Example: a PWD_LOGIN with isBindPhone true stores the account as SMS_LOGIN while
        // PorteInfo.loginType stays PWD_LOGIN.
        val realLoginType = if (isBindPhone) LoginType.SMS_LOGIN else loginType
        val account = entity?.toAccount()
        // setType runs only when the entity produced an account; loginName is passed along and may
        // be null.
        account?.setType(realLoginType.type, loginName)

        // 设置账号昵称
        if (!nickName.isNullOrEmpty() && account != null) {
            // An empty or null nickName leaves the entity's nickname in place.
            account.nickName = nickName
        }

        // The null check comes after the type and nickname steps, which are all null-safe, so a
        // null entity still ends here with -20003.
        if (account == null || entity == null) {
            // An internal warning is logged so a null entity can be told apart from a server
            // error, since both only show a code to the caller.
            PorteLogUtils.reportWarning("internal error in after_login, account null")
            callback?.onFailed(-20003, "")
            return
        }

        // 重新激活流程
        val reactivateInfoEntity = entity.reactivateInfoEntity
        // Reactivation is checked before real-name, so an entity that needs both goes only through
        // ReactivateManager. The account is not saved here; the caller's callback is handed on.
        if (reactivateInfoEntity != null && reactivateInfoEntity.required) {
            // The base info is taken after setType and the nickname override, so it carries
            // realLoginType and the caller's nickname.
            val reactivateBaseInfo = ReactivateBaseInfo(
                loginType = account.loginType,
                accountType = account.accountType,
                nickName = account.nickName
            )
            ReactivateManager.dealReactiveProcess(
                activity,
                realLoginType,
                reactivateBaseInfo,
                entity,
                callback
            )

            // The reactivate stage is logged after the process has been dispatched, just before
            // returning.
            PorteH5logUtils.report(
                "login",
                "after_login",
                hashMapOf(
                    "stage" to "reactivate",
                    "login_type" to realLoginType.type
                )
            )
            return
        }

        // 实名认证流程
        val realNameInfoEntity = entity.realNameInfoEntity
        if (realNameInfoEntity != null && realNameInfoEntity.required) {
            // The account becomes current but is not passed to saveAccount before real-name
            // completes.
            PorteAccountManager.setCurrentAccount(account, false)
            // With custom real-name UI on, success reports getLoggedAccount() rather than the
            // local account, so the caller sees whatever state the real-name step left.
            if (PorteCustomUIHelper.isLoginRealNameEnable()) {
                loginRealName(
                    activity,
                    realLoginType,
                    realNameInfoEntity.actionType,
                    realNameInfoEntity.actionTicket,
                    callback
                ) {
                    callback?.onSuccess(PorteAccountManager.getLoggedAccount())
                }
            } else {
                // Without the custom UI the caller gets the outcome as a code: add_realname gives
                // -20023, update_realname gives -20024, and any other actionType gives -20000.
                val code = when (realNameInfoEntity.actionType) {
                    "add_realname" -> -20023
                    "update_realname" -> -20024
                    else -> -20000
                }
                // The actionTicket is sent as the error message so the caller can finish real-name
                // itself; a null ticket becomes "".
                callback?.onFailed(code, realNameInfoEntity.actionTicket ?: "")
            }
            // The stage logged is the actionType itself, so add and update real-name show up apart
            // in the logs.
            PorteH5logUtils.report(
                "login",
                "after_login",
                hashMapOf(
                    "stage" to realNameInfoEntity.actionType,
                    "login_type" to realLoginType.type
                )
            )
            return
        }

        // Only after no reactivation or real-name step is pending does the switch-account hook
        // run. Only its success saves the account; a refusal gives -20017 and nothing is stored.
        checkSwitchAccountMys(
            account,
            successProcess = {
                // 保存并更新登录信息，同时设置当前账号
                PorteAccountManager.saveAccount(account)
                callback?.onSuccess(account)
            },
            failedProcess = {
                callback?.onFailed(-20017, "")
            }
        )
    }

    /**
     * 登录功能相关-旧版STokenLogin之后的流程集成处理
     * @param loginType Int?
     * @param accountType Int?
     * @param entity GetTokenByOldTokenEntity?
     * @param loginCallback ILoginCallback
     */
    internal fun afterSTokenLogin(
        loginType: Int?,
        accountType: Int?,
        entity: GetTokenByOldTokenEntity?,
        loginCallback: ILoginCallback?
    ) {
        // A null entity gives a null account, which fails with -20003 before any account state
        // changes.
        val account = entity?.toAccount()
        // The warning and -20003 match afterLogin, so callers see the same code for a missing
        // account in both flows.
        if (account == null) {
            PorteLogUtils.reportWarning("internal error in stoken_login, account null")
            loginCallback?.onFailed(-20003, "")
            return
        }

        // 使用调用方传入的账号类型
        loginType?.let { account?.loginType = it }
        // The caller's loginType and accountType, when given, replace the values built from the
        // entity.
        accountType?.let { account?.accountType = it }

        // 实名认证流程
        val realNameInfoEntity = entity?.realNameInfoEntity
        // This path has no custom-UI branch: a required real-name always fails to the caller with
        // -20023, -20024 or -20000 and the action ticket.
        if (realNameInfoEntity != null && realNameInfoEntity.required) {
            // The account is made current before the failure is returned, so the in-memory account
            // is set even though login reports failure.
            PorteAccountManager.setCurrentAccount(account, false)
            val code = when (realNameInfoEntity.actionType) {
                "add_realname" -> -20023
                "update_realname" -> -20024
                else -> -20000
            }
            // A null actionTicket becomes an empty message.
            loginCallback?.onFailed(code, realNameInfoEntity.actionTicket ?: "")

            // Only the actionType is logged, under afterOldTokenLogin.
            PorteH5logUtils.report(
                "login",
                "afterOldTokenLogin",
                hashMapOf("msg" to realNameInfoEntity.actionType)
            )
            return
        }

        // 存储账号信息，并更新当前登录账号
        PorteAccountManager.saveAccount(account)
        // Unlike afterLogin, this path saves and reports success without a reactivation check and
        // without checkSwitchAccountMys.
        loginCallback?.onSuccess(account)
    }

    /**
     * 登录功能相关-旧版GameTokenLogin独有的流程集成处理
     * @param activity Activity?
     * @param accountId String
     * @param loginType Int?
     * @param accountType Int?
     * @param entity GetTokenByOldTokenEntity?
     * @param loginCallback ILoginCallback
     */
    internal fun afterGameTokenLogin(
        activity: Activity?,
        accountId: String,
        loginType: Int?,
        accountType: Int?,
        nickName: String?,
        entity: GetTokenByOldTokenEntity?,
        loginCallback: ILoginCallback?
    ) {
        // Both account and entity are checked, so the later entity reads need no null handling.
        val account = entity?.toAccount()
        if (account == null || entity == null) {
            PorteLogUtils.reportWarning("internal error in game_token_login, account null")
            loginCallback?.onFailed(-20003, "")
            return
        }

        // 使用调用方传入的账号信息
        loginType?.let { account.loginType = it }
        // Each override applies only when its argument is non-null; otherwise the entity's value
        // stays.
        accountType?.let { account.accountType = it }
        // A null nickName keeps the entity's nickname. An empty one is not null, so it replaces
        // it.
        nickName?.let { account.nickName = it }

        // 实名认证流程
        val realNameInfoEntity = entity.realNameInfoEntity
        if (realNameInfoEntity != null && realNameInfoEntity.required) {
            // The account is set as current before real-name, matching the other after-login
            // flows.
            PorteAccountManager.setCurrentAccount(account, false)

            // When the custom real-name UI is off, loginCallback gets the same codes as in
            // afterLogin, with the action ticket as the message.
            if (PorteCustomUIHelper.isLoginRealNameEnable()) {
                // loginType is passed as null because this flow has only the caller's Int, not a
                // LoginType value.
                loginRealName(
                    activity,
                    null,
                    realNameInfoEntity.actionType,
                    realNameInfoEntity.actionTicket,
                    loginCallback
                ) {
                    // Real-name info is refreshed for accountId before success is reported, and
                    // then getLoggedAccount() is returned instead of the local account.
                    PorteAccountManager.updateCurrentRealNameInfo(accountId, loginType)
                    loginCallback?.onSuccess(PorteAccountManager.getLoggedAccount())
                }
            } else {
                val code = when (realNameInfoEntity.actionType) {
                    "add_realname" -> -20023
                    "update_realname" -> -20024
                    else -> -20000
                }
                loginCallback?.onFailed(code, realNameInfoEntity.actionTicket ?: "")
            }

            // The action_type is logged beside a fixed message, so the game-token real-name case
            // stands apart from the old-token one.
            PorteH5logUtils.report(
                "login",
                "afterGameTokenLogin",
                hashMapOf(
                    "msg" to "need realname",
                    "action_type" to realNameInfoEntity.actionType
                )
            )
            return
        }

        // 存储账号信息，并更新当前登录账号
        if (accountId.isNotEmpty()) {
            // 清除之前可能存在的同一账号
            AccountDao.deleteByAid(accountId, loginType ?: LoginType.UN_KNOWN.type)
        }
        // The delete above is skipped for an empty accountId. It keys on the aid column and the
        // caller's loginType, falling back to UN_KNOWN when loginType is null.
        PorteAccountManager.saveAccount(account)
        // The caller gets the local account object, not the result of a fresh read from
        // PorteAccountManager.
        loginCallback?.onSuccess(account)
    }

    /**
     * 风控处理
     * @param activity Activity
     * @param loginType Int
     * @param loginName String
     * @param response Response<CommonResponse<T>>
     * @param passedAction Function1<LoginEntity, Unit>
     * @param failedAction Function2<Int, String, Unit>
     * @param cancelAction Function1<Int, Unit>?
     * @return Boolean，是否命中风控
     */
    fun <T> processRisk(
        activity: Activity,
        loginType: Int,
        loginName: String,
        response: Response<CommonResponse<T>>,
        passedAction: (LoginEntity) -> Unit,
        failedAction: (Int, String) -> Unit,
        cancelAction: ((Int) -> Unit)? = null
    ): Boolean {
        // PorteInfo.loginType is set before any check, so it changes even when the response
        // carries no risk flag and false is returned.
        PorteInfo.loginType = loginType
        // The x-rpc-verify header is read up front but used only by the risk-verify branch.
        val verifyInfo = response.headers().get("x-rpc-verify")
        // Risk verification is checked before the protective ban, so a body with both flags goes
        // only to RiskManager. A true result tells the caller the response is handled and it must
        // not go on.
        if (response.body()?.isNeedRiskVerify() == true) {
            // 风控
            PorteH5logUtils.report(
                "login",
                "after_login",
                hashMapOf(
                    "stage" to "risk",
                    "login_type" to loginType,
                    "risk_type" to "verify"
                )
            )
            // The server message and the verify header go to RiskManager, whose callback decides
            // which of the three actions runs.
            RiskManager.loginRiskVerify(
                activity,
                response.body()?.message,
                verifyInfo,
                object : ICheckRiskVerifiedCallback {
                    // Passing verification yields a fresh LoginEntity, which goes to passedAction
                    // instead of the original response body.
                    override fun onSuccess(loginEntity: LoginEntity) {
                        passedAction(loginEntity)
                    }

                    override fun onFailed(errCode: Int, errMsg: String) {
                        failedAction(errCode, errMsg)
                    }

                    override fun onCancel(errCode: Int) {
                        // When cancelAction is null a cancel does nothing, and neither
                        // failedAction nor passedAction is called.
                        cancelAction?.invoke(errCode)
                    }
                }
            )
            return true
        }
        if (response.body()?.isProtectiveBan() == true) {
            PorteH5logUtils.report(
                "login",
                "after_login",
                hashMapOf(
                    "stage" to "risk",
                    "login_type" to loginType,
                    "risk_type" to "protective_ban"
                )
            )
            // A null message becomes "" so the dialog always gets a string.
            val message = response.body()?.message ?: ""
            // The dialog texts are fixed here; the flag given to onAction picks the outcome.
            PorteCustomUIHelper.confirmDialogHandler?.invoke(
                activity,
                PorteCustomDialogType.PROTECT_BAN_DIALOG,
                "重置密码",
                message,
                "取消",
                "重置密码",
                object : IPorteDialogEventListener {
                    override fun onAction(flag: Int) {
                        // flag 2 is the reset-password choice. Any other flag calls cancelAction
                        // with -20013, and only when cancelAction is null does failedAction(0, "")
                        // run, since invoke returns Unit and never hits the elvis.
                        if (flag == 2) {
                            // The flag is set before Porte.protect starts, so code that reads it
                            // during protection sees true.
                            RealNameManager.isProtectiveEventTrue = true
                            Porte.protect(activity, loginName)
                        } else {
                            cancelAction?.invoke(-20013) ?: failedAction(0, "")
                        }
                    }
                }
            )
            return true
        }
        return false
    }

    /**
     * 登录功能相关-多账号框实名认证流程
     * 适用于各种登录方式以及customDialog中图形验证码验证通过后的实名认证流程集成处理
     * @param activity Activity?
     * @param loginType [ENUM]LoginType
     * @param actionType String?
     * @param actionTicket String?
     * @param loginCallback ILoginCallback
     * @param successAction Function0<Unit>
     */
    fun loginRealName(
        activity: Activity?,
        loginType: LoginType?,
        actionType: String?,
        actionTicket: String?,
        loginCallback: ILoginCallback?,
        successAction: () -> Unit
    ) {
        // Both real-name paths need an activity. Without one the caller gets -20003 and the
        // warning is logged after it.
        if (activity == null) {
            loginCallback?.onFailed(-20003, "")
            PorteLogUtils.reportWarning("internal error in login_real_name, activity null")
            return
        }
        // Only two actionType values are handled; any other value, null included, falls to the
        // -20003 branch.
        when (actionType) {
            "add_realname" -> {
                // The custom real-name view gets the loginType, which is null when called from
                // afterGameTokenLogin.
                PorteCustomUIHelper.realNameViewHandler?.invoke(
                    activity,
                    loginType,
                    object : IPorteRealNameEventListener {
                        override fun onSuccess() {
                            successAction()
                        }

                        override fun onFailed(
                            errCode: Int,
                            errMsg: String,
                            flag: Boolean
                        ) {
                            // The Boolean flag from the listener is dropped; only the code and
                            // message reach the login callback.
                            loginCallback?.onFailed(errCode, errMsg)
                        }
                    }
                )
            }
            "update_realname" -> {
                // The update path goes through Porte.rebindRealName with the server's
                // actionTicket, not through the custom view handler.
                Porte.rebindRealName(
                    activity,
                    object : ICommonCallback {
                        override fun onSuccess() {
                            successAction()
                        }

                        override fun onFailed(errCode: Int, errMsg: String) {
                            loginCallback?.onFailed(errCode, errMsg)
                        }
                    },
                    actionTicket
                )
            }
            else -> {
                // The unknown actionType is written into the warning so the failing value can be
                // seen.
                loginCallback?.onFailed(-20003, "")
                PorteLogUtils.reportWarning("internal error in login_real_name, actionType: $actionType")
            }
        }
    }

    /**
     * 创建跨站登录token
     * @param baseUrl String
     * @param callback ICrossLoginCallback
     */
    fun createCrossToken(baseUrl: String, callback: ICrossLoginCallback) {
        // The cross token is based on the logged account's stoken; without one the caller gets
        // -20002.
        val account = PorteAccountManager.getLoggedAccount()
        if (account == null) {
            callback.onFailed(-20002, "登录态失效，请重新登录")
            return
        }
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            callback.onFailed(-20018, "")
            return
        }
        // Only dest is signed and sent in the body; the stoken and mid travel in the cookie built
        // below.
        val params = hashMapOf<String, Any?>(
            Pair("dest", baseUrl)
        )
        val cookie = "stoken=${account.tokenStr};mid=${account.mid}"
        // timeout is applied before dispatchDefault, so a request running longer than 3 seconds
        // errors out and reaches the error lambda.
        service.createCrossLoginToken(
            sign = RequestUtils.createSign(params),
            cookie = cookie,
            body = RequestUtils.createBody(params)
        )
            .timeout(3L, TimeUnit.SECONDS)
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.VERIFY.value,
                CreateCrossTokenLambda(callback),
                { (code, msg) ->
                    callback.onFailed(code ?: -10000, msg ?: "")
                }
            )
    }

    /**
     * 使用游戏token创建跨站登录token
     *
     * @param baseUrl String
     * @param callback ICrossLoginCallback
     */
    fun createCrossTokenByGameToken(baseUrl: String, callback: ICrossLoginCallback) {
        val account = PorteAccountManager.getLoggedAccount()
        // Both aid and tokenStr must be present; either one null gives -20002 before a service is
        // built.
        if (account?.aid == null || account.tokenStr == null) {
            callback.onFailed(-20002, "登录态失效，请重新登录")
            return
        }
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        if (service == null) {
            callback.onFailed(-20018, "")
            return
        }
        // A non-numeric aid is caught and sent as 0. Example: aid "12" gives 12, while aid "x"
        // gives 0 in account_id.
        val aid = try {
            account.aid?.toInt()
        } catch (e: Exception) {
            0
        }
        // The game token and account id go in the signed body, so the cookie is left empty.
        val params = hashMapOf<String, Any?>(
            Pair("dest", baseUrl),
            Pair("game_token", account.tokenStr),
            Pair("account_id", aid)
        )
        // The same 3-second timeout applies as in createCrossToken.
        service.createCrossLoginTokenByGameToken(
            sign = RequestUtils.createSign(params),
            cookie = "",
            body = RequestUtils.createBody(params)
        )
            .timeout(3L, TimeUnit.SECONDS)
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.VERIFY.value,
                CreateCrossTokenByGameTokenLambda(callback),
                { (code, msg) ->
                    callback.onFailed(code ?: -10000, msg ?: "")
                }
            )
    }

    /**
     * 请求失败数据上报
     */
    fun loginRequestErrorReport(
        host: String,
        path: String,
        errMsg: String
    ) {
        // One trailing slash is dropped from host before "/" and path are joined. Example: host
        // "h/" and path "p" give "h/p", and host "h" gives the same.
        val url = try {
            (if (host.endsWith("/")) host.dropLast(1) else host) + "/" + path
        } catch (e: Exception) {
            ""
        }
        // The local network alarm is raised even when no listener is registered.
        PorteH5logUtils.alarmLocalNetworkError(url, errMsg)
        // The listener gets the same URL and message as the alarm above.
        loginFlowErrorListener?.onHttpRequestError(
            url,
            errMsg
        )
    }

    /**
     * 多账号收集流程。若设置了自定义UI处理，则交由其决定是否继续
     */
    internal fun checkSwitchAccountMys(
        account: Account?,
        successProcess: () -> Unit,
        failedProcess: () -> Unit
    ) {
        // With no handler set, successProcess runs at once on the caller's thread and
        // failedProcess is never used.
        if (PorteCustomUIHelper.getSwitchAccountHandler() == null) {
            successProcess()
            return
        }

        // The handler is fetched again here. It decides, through the callback, whether
        // successProcess or failedProcess runs, and may call neither.
        PorteCustomUIHelper.getSwitchAccountHandler()?.invoke(
            account,
            object : ISwitchAccountMysCallback {
                override fun onSuccess() {
                    successProcess()
                }

                override fun onFailed() {
                    failedProcess()
                }
            }
        )
    }
}
