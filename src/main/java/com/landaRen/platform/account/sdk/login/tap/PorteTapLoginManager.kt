/*
 * Runs a TapTap-based login against the account server. init configures the TapTap SDK from
 * PorteInfo credentials, and verify opens the TapTap authorization UI, passing the returned
 * token's kid to tapVerify, which posts it to the login endpoint. A success reply goes to
 * LoginManager.afterLogin, and risk replies go to LoginManager.processRisk. The unbound code
 * TAP_NOT_BIND_CODE starts bindPhone: it creates an action ticket, opens a binding web page with
 * it, then calls loginByTicket with the same ticket. The object keeps no mutable state, and
 * results reach the caller only through the ILoginCallback passed down each step.
 */
package com.landaren.platform.account.sdk.login.tap

import android.app.Activity
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.entity.LinkEntity
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.login.tap.web.ITapBindWebCallback
import com.landaren.platform.account.sdk.login.tap.web.TapBindWebHelper
import com.landaren.platform.account.sdk.login.tap.web.TapLoginReport
import com.landaren.platform.account.sdk.network.HttpUtils
import com.landaren.platform.account.sdk.network.RequestStage
import com.landaren.platform.account.sdk.network.RequestUtils
import com.landaren.platform.account.sdk.network.dispatchDefault
import com.landaren.platform.account.sdk.network.progressSubscribe
import com.landaren.platform.account.sdk.utils.PorteH5logUtils
import com.landaren.platform.account.sdk.utils.PorteLogUtils
import com.landaren.platform.thirdparty.tap.TapActionTicketResult
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin

/**
 * Tap登入
 */
object PorteTapLoginManager {

    /**
     * 初始化SDK
     *
     * 使用taptapId和clientToken初始化sdk
     */
    fun init() {
        // When applicationContext is null, init silently does nothing and reports no error.
        PorteInfo.applicationContext?.apply {
            // Exceptions from SDK setup are caught and sent to the error report instead of being
            // thrown, so a bad configuration does not crash the host app.
            try {
                // Region and language are fixed here rather than read from PorteInfo; only the
                // client id and token come from configuration.
                val tapTapSdkOptions =
                    TapTapSdkOptions(
                        clientId = PorteInfo.taptapId,
                        clientToken = PorteInfo.taptapToken,
                        region = 0,
                        language = TapTapLanguage.ZH_HANS
                    )
                TapTapSdk.init(this, tapTapSdkOptions)
            } catch (e: Exception) {
                PorteLogUtils.reportError(e.stackTraceToString())
            }
        }
    }

    /**
     * 拉起TapSDK进行验证获取授权
     *
     * @param activity [Activity] 用于拉起TapSDK授权
     * @param callback [ILoginCallback] 回调参数凭证，这里通过对此的回调，调用方可以了解到SDK验证后的成功或失败的状态
     */
    fun verify(activity: Activity, callback: ILoginCallback) {
        // The invoke report is sent before the credential check, so it also counts attempts that
        // fail immediately below.
        TapLoginReport.reportTapLoginInvoke()
        // taptap id 和 token检查
        if (PorteInfo.taptapId.isEmpty() || PorteInfo.taptapToken.isEmpty()) {
            PorteLogUtils.reportWarning("no taptap client id or token")
            // Missing credentials fail with -22000 and an empty message, and the TapTap UI is
            // never opened.
            callback.onFailed(-22000, "")
            return
        }
        PorteH5logUtils.report("taptap", "open_tap")
        try {
            // Only the "public_profile" scope is requested; linkedSetOf keeps insertion order and
            // drops duplicates if more scopes are added.
            val scopes = linkedSetOf<String>().apply {
                add("public_profile")
            }.toTypedArray()

            TapTapLogin.loginWithScopes(activity, scopes, object : TapTapCallback<TapTapAccount> {
                override fun onSuccess(result: TapTapAccount) {
                    // The token's kid is sent to the server as "token"; a null token or kid
                    // becomes "" and is still sent, not rejected here.
                    tapVerify(activity, result.accessToken?.kid.orEmpty(), callback)
                }

                // Cancellation reports reportTapLoginFailed while onFail reports
                // reportTapTapFailed, so the two reports tell user cancellation from SDK failure,
                // though both give the caller -1.
                override fun onCancel() {
                    TapLoginReport.reportTapLoginFailed()
                    callback.onFailed(-1, "")
                }

                override fun onFail(exception: TapTapException) {
                    TapLoginReport.reportTapTapFailed()
                    // When the exception has no message, toString on null makes the caller receive
                    // the text "null".
                    callback.onFailed(-1, exception.message.toString())
                }
            })
        } catch (e: Exception) {
            // Only exceptions thrown while starting loginWithScopes land here; they are logged,
            // reported as a TapTap failure and alarmed under the same "open_tap" stage as the
            // report above.
            PorteLogUtils.reportWarning(e.stackTraceToString())
            // taptap sdk 崩溃
            TapLoginReport.reportTapTapFailed()
            PorteH5logUtils.alarm(
                "taptap",
                "open_tap",
                -1,
                e.message.toString()
            )
            callback.onFailed(-1, e.message.toString())
        }
    }

    /**
     * taptap验证
     *
     * @param activity [Activity]
     * @param accessToken [String]
     * @param callback [ILoginCallback]
     *
     * @see TapLoginReport
     * @see TapLoginReport.reportTapLoginFailed
     */
    @Suppress("NestedBlockDepth")
    internal fun tapVerify(activity: Activity, accessToken: String, callback: ILoginCallback) {
        // If no service can be built, the login ends with -20018 before any request; the return
        // inside run exits tapVerify.
        val tapLoginApiServices =
            HttpUtils.create(TapLoginApiServices::class.java, PorteInfo.loginBaseUrl) ?: run {
                callback.onFailed(-20018, "")
                return
            }

        // 组织参数
        val params = hashMapOf(
            "register_new" to false,
            "thirdparty_type" to "tp",
            "token" to accessToken
        )

        // The sign and the body are both built from the same params map, so any field added must
        // go into that map for the two to match.
        tapLoginApiServices.loginByThirdparty(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        ).dispatchDefault().progressSubscribe(RequestStage.LOGIN.value, {
            // Success is judged by the body's isSuccess, not by HTTP status; a null body falls
            // through to the else branch.
            if (it.body()?.isSuccess() == true) {
                // 执行登录操作
                val loginEntity = it.body()?.data
                if (loginEntity == null) {
                    // 当接口返回的数据部分为空
                    callback.onFailed(-22005, "网络异常，请检查网络环境后再试")
                    return@progressSubscribe
                }

                val nickName = getNickName(loginEntity.userInfoEntity?.linkEntities)
                LoginManager.afterLogin(
                    activity,
                    loginType = LoginType.TAP_LOGIN,
                    entity = loginEntity,
                    callback = callback,
                    nickName = nickName
                )
            } else {
                // When processRisk returns true, the response is left to it and to the three
                // lambdas passed in, which send a resolved login to afterLogin and errors to the
                // callback; nothing else runs here.
                if (LoginManager.processRisk(
                        activity,
                        LoginType.TAP_LOGIN.type,
                        "",
                        it,
                        { riskLoginEntity ->
                            LoginManager.afterLogin(
                                activity,
                                loginType = LoginType.TAP_LOGIN,
                                entity = riskLoginEntity,
                                callback = callback,
                                nickName = getNickName(riskLoginEntity.userInfoEntity?.linkEntities)
                            )
                        },
                        { code, message -> callback.onFailed(code, message) },
                        { message -> callback.onFailed(-1, message.toString()) }
                    )
                ) {
                    return@progressSubscribe
                }

                // The unbound code does not fail the login; it continues with bindPhone using the
                // same accessToken, i.e. the kid from verify.
                if (it.body()?.retCode == TAP_NOT_BIND_CODE) {
                    bindPhone(activity, accessToken, callback)
                } else {
                    TapLoginReport.reportTapLoginFailed()
                    // The code prefers the body's retCode and falls back to HTTP status, e.g. a
                    // 500 reply with no parsable body gives 500 and the default network message.
                    callback.onFailed(
                        it.body()?.retCode ?: it.code(),
                        (it.body()?.message ?: "网络异常，请检查网络环境后再试")
                    )
                }
            }
        }, {
            // Errors raised by the request itself, rather than by a server reply, all become -1
            // with the generic network message.
            TapLoginReport.reportTapLoginFailed()
            callback.onFailed(-1, "网络异常，请检查网络环境后再试")
        })
    }

    /**
     * 绑定手机号流程
     *
     * @param activity [Activity] 用于拉起web页面
     * @param accessToken [String] taptap token用于获取action ticket
     * @param callback [ILoginCallback] 用于处理登录回调
     *
     * @see createActionTicket
     */
    internal fun bindPhone(activity: Activity, accessToken: String, callback: ILoginCallback) {
        // ticketStr carries the action ticket on SUCCESS and an error message on FAILED.
        createActionTicket(accessToken) { result, ticketStr ->
            when (result) {
                TapActionTicketResult.SUCCESS -> {
                    // The binding page is opened with the ticket, and only its onSuccess lets the
                    // same ticket be used for the final login.
                    TapBindWebHelper.openWeb(
                        activity,
                        ticketStr,
                        object : ITapBindWebCallback {
                            override fun onSuccess() {
                                loginByTicket(activity, ticketStr, callback)
                            }

                            override fun onFailed(code: Int, message: String) {
                                TapLoginReport.reportTapLoginFailed()
                                callback.onFailed(code, message)
                            }
                        }
                    )
                }
                TapActionTicketResult.FAILED -> {
                    TapLoginReport.reportTapLoginFailed()
                    // The failure text from createActionTicket is passed through unchanged as the
                    // message for -22006.
                    callback.onFailed(-22006, ticketStr)
                }
                else -> {}
            }
        }
    }

    /**
     * 使用对应action ticket登录
     *
     * @param activity [Activity]
     * @param ticket [String]
     * @param callback [ILoginCallback]
     *
     * @see PorteTapLoginManager.getNickName
     * @see LoginManager.afterLogin
     * @see TapLoginReport.reportTapLoginFailed
     */
    internal fun loginByTicket(activity: Activity, ticket: String, callback: ILoginCallback) {
        // Same service creation as tapVerify, but a failure here is also logged as an error before
        // -20018 is returned.
        val apiServices = HttpUtils.create(
            TapLoginApiServices::class.java,
            PorteInfo.loginBaseUrl
        )

        if (apiServices == null) {
            PorteLogUtils.reportError("create api service failed!")
            callback.onFailed(-20018, "")
            return
        }

        // 组织参数
        val params = hashMapOf(
            "action_ticket" to ticket
        )

        // 使用action ticket进行登录
        apiServices.loginByThirdpartyBindMobileTicket(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        ).dispatchDefault()
            .progressSubscribe(RequestStage.LOGIN.value, {
                if (it.body()?.isSuccess() == true) {
                    // 执行登录操作
                    val loginEntity = it.body()?.data
                    // -22007 marks an empty data payload on the ticket path.
                    if (loginEntity == null) {
                        // 当接口返回的数据部分为空
                        callback.onFailed(
                            -22007,
                            "网络异常，请检查网络环境后再试"
                        )
                        return@progressSubscribe
                    }

                    val nickName = getNickName(loginEntity.userInfoEntity?.linkEntities)
                    // isBindPhone = true marks this login as the end of the binding flow. The direct
                    // path in tapVerify does not set it.
                    LoginManager.afterLogin(
                        activity,
                        loginType = LoginType.TAP_LOGIN,
                        entity = loginEntity,
                        callback = callback,
                        nickName = nickName,
                        isBindPhone = true
                    )
                } else {
                    // Unlike tapVerify there is no unbound-code branch here: any reply not taken
                    // by processRisk is reported as a failure below.
                    if (LoginManager.processRisk(
                            activity,
                            LoginType.TAP_LOGIN.type,
                            "",
                            it,
                            { riskLoginEntity ->
                                LoginManager.afterLogin(
                                    activity,
                                    loginType = LoginType.TAP_LOGIN,
                                    entity = riskLoginEntity,
                                    callback = callback,
                                    nickName = getNickName(riskLoginEntity.userInfoEntity?.linkEntities),
                                    isBindPhone = true
                                )
                            },
                            { code, message -> callback.onFailed(code, message) },
                            { message -> callback.onFailed(-1, message.toString()) }
                        )
                    ) {
                        return@progressSubscribe
                    }
                    TapLoginReport.reportTapLoginFailed()
                    callback.onFailed(
                        it.body()?.retCode ?: it.code(),
                        (it.body()?.message ?: "网络异常，请检查网络环境后再试")
                    )
                }
            }, {
                TapLoginReport.reportTapLoginFailed()
                callback.onFailed(-1, "网络异常，请检查网络环境后再试")
            })
    }

    /**
     * 使用taptap
     * token请求接口创建一个action ticket
     *
     * @param accessToken [String] taptap token
     * @param callback [(TapActionTicketResult, String) -> Unit] result string一般是action ticket 也可能是错误信息
     */
    private fun createActionTicket(
        accessToken: String,
        callback: (TapActionTicketResult, String) -> Unit
    ) {
        // A missing service is reported as FAILED with the network message, which bindPhone turns
        // into -22006.
        val apiServices = HttpUtils.create(
            TapLoginApiServices::class.java,
            PorteInfo.loginBaseUrl
        )

        if (apiServices == null) {
            PorteLogUtils.reportError("create api service failed!")
            callback(TapActionTicketResult.FAILED, "网络异常，请检查网络环境后再试")
            return
        }

        // 组织参数
        val params = hashMapOf(
            "thirdparty_type" to "tp",
            "token" to accessToken
        )

        // 使用taptap token创建action ticket
        apiServices.createThirdpartyBindMobileActionTicket(
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        ).dispatchDefault().progressSubscribe(RequestStage.VERIFY.value, {
            // This request checks isSuccess and data on the parsed reply itself, not on body() as
            // the two login requests do, and runs under the VERIFY stage instead of LOGIN.
            if (it.isSuccess()) {
                val ticketStr = it.data?.actionTicket
                // A success reply with a null or empty action_ticket counts as failure, so SUCCESS
                // is only passed with a non-empty ticket.
                if (ticketStr.isNullOrEmpty()) {
                    callback(
                        TapActionTicketResult.FAILED,
                        "网络异常，请检查网络环境后再试"
                    )
                } else {
                    callback(
                        TapActionTicketResult.SUCCESS,
                        ticketStr
                    )
                }
            } else {
                // The server's retCode and message are logged, and its message, or the default
                // text if null, is what the caller sees.
                PorteLogUtils.reportWarning("taplogin create ticket failed: ${it.retCode}, ${it.message}")
                callback(
                    TapActionTicketResult.FAILED,
                    it.message ?: "网络异常，请检查网络环境后再试"
                )
            }
        }, {
            // Transport errors give FAILED with the generic network message.
            callback(TapActionTicketResult.FAILED, "网络异常，请检查网络环境后再试")
        })
    }

    /**
     * Returns the nickname of the first link entry whose thirdparty is "tp"; null when the list is
     * null, empty or has no such entry, and the matched nickname may itself be null. For example
     * [wx:A, tp:B, tp:C] gives "B".
     */
    @Suppress("ComplexCondition")
    internal fun getNickName(linkEntity: List<LinkEntity>?): String? {
        // forEach takes an inline lambda, so the return inside exits getNickName at the first
        // match rather than only the lambda.
        linkEntity?.forEach {
            if (it.thirdparty == "tp") {
                return it.nickname
            }
        }
        return null
    }

    // taptap未绑定
    internal const val TAP_NOT_BIND_CODE = -3304
}
