/*
 * Starts the two authorization-login requests and routes their outcomes to callers. One looks up
 * app details for an authorize key against the CDN base URL and reports through a five-value
 * lambda. The other first checks for an application context and a logged-in account, then requests
 * a ticket against the login base URL. Both sign their parameter map with RequestUtils, run
 * through dispatchDefault and subscribe with progressSubscribe at the VERIFY stage. Each hands
 * results to a pair of success and failure handler classes.
 */
package com.landaren.platform.account.sdk.login.auth

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.bean.GameAuthInfo
import com.landaren.platform.account.sdk.callback.IActionTicketCallback
import com.landaren.platform.account.sdk.login.LoginApiService
import com.landaren.platform.account.sdk.network.HttpUtils
import com.landaren.platform.account.sdk.network.RequestStage
import com.landaren.platform.account.sdk.network.RequestUtils
import com.landaren.platform.account.sdk.network.dispatchDefault
import com.landaren.platform.account.sdk.network.progressSubscribe

object AuthCalled {

    /**
     * 获取授权登录配置，结果通过 resultAction 回传
     */
    fun getAuthLoginConfig(
        authKey: String,
        resultAction: (
            code: Int?,
            msg: String?,
            appId: String?,
            appDisplayName: String?,
            appIcon: String?
        ) -> Unit
    ) {
        // When HttpUtils.create yields null, no request is made, and resultAction gets -1 with a
        // network-error message and null app fields.
        HttpUtils.create(LoginApiService::class.java, PorteInfo.cdnBaseUrl)?.let { apiService ->
            val requestMap = hashMapOf(
                "authorize_key" to authKey
            )

            apiService.getAuthLoginConfig(
                sign = RequestUtils.createSign(requestMap), authorizeKey = authKey
            ).dispatchDefault()
                .progressSubscribe(
                    RequestStage.VERIFY.value,
                    GetAuthLoginConfigHandler(resultAction = resultAction),
                    GetAuthLoginConfigFailureHandler(resultAction = resultAction)
                )
        } ?: resultAction.invoke(
            -1,
            "网络异常，请检查网络环境后再试",
            null, null, null
        )
    }


    /**
     * 创建授权票据，结果通过 callback 回传
     * @param authInfo 授权信息
     * @param callback 授权结果回调
     */
    fun createAuthTicket(
        authInfo: GameAuthInfo,
        callback: IActionTicketCallback?
    ) {
        // Fails fast with -20001 and an empty message before any account or network work.
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }

        // Without a logged-in account there is no stoken or mid for the cookie, so the call stops
        // with -20002.
        val account = PorteAccountManager.getLoggedAccount()
        if (account == null) {
            callback?.onFailed(-20002, "登录态失效，请重新登录")
            return
        }

        // The same map is used both to compute the sign and to build the request body, so the two
        // always cover the same three fields.
        val requestMap = hashMapOf(
            "package_name" to authInfo.packageName,
            "signature" to authInfo.signature,
            "authorize_key" to authInfo.authKey,
        )
        // If any step in this ?. chain returns null, such as HttpUtils.create, the caller gets
        // -20018 with an empty message.
        HttpUtils.create(
            LoginApiService::class.java,
            PorteInfo.loginBaseUrl
        )?.createAuthTicket(
            sign = RequestUtils.createSign(requestMap),
            cookie = "stoken=${account.tokenStr};mid=${account.mid}",
            body = RequestUtils.createBody(requestMap)
        )?.dispatchDefault()
            ?.progressSubscribe(
                RequestStage.VERIFY.value,
                CreateAuthTicketHandler(callback),
                CreateAuthTicketFailureHandler(callback)
            ) ?: callback?.onFailed(-20018, "")
    }
}
