/*
 * Queries the logged-in user's real-name status from the login service and reports the outcome
 * through an IGetRealnameInfoCallback. A missing application context, account or API service fails
 * the callback before any request is sent. Otherwise the reply either delivers data, logs the user
 * out on an invalid token, or reports a server or network failure code.
 */
package com.landaren.platform.account.sdk.login.realperson

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.network.HttpUtils
import com.landaren.platform.account.sdk.network.RequestUtils
import com.landaren.platform.account.sdk.network.dispatchDefault
import com.landaren.platform.account.sdk.network.simpleSubscribe
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper

object RealPersonManager {

    val CAMERA_REQUEST_CODE = 205

    /**
     *  用户实名状态查询
     */
    fun getUserRealnameInfo(callback: IGetRealnameInfoCallback?) {
        // Without an application context nothing is sent, and the caller gets -20001 with an empty
        // message.
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }

        val account = PorteAccountManager.getLoggedAccount()
        // With no logged account, the request is never built, and the caller gets -20002.
        if (account == null) {
            callback?.onFailed(-20002, "登录态失效，请重新登录")
            return
        }

        // If the service cannot be created, the callback fails with -20018.
        val apiService = HttpUtils.create(RealPersonApiService::class.java, PorteInfo.getLoginBaseUrl()) ?: run {
            callback?.onFailed(-20018, "")
            return
        }

        val params = HashMap<String, String?>()
        // The signature is computed over an empty parameter map because this query sends no
        // fields.
        val sign = RequestUtils.createSign(params)

        // The session travels as a cookie built from the logged account's token and mid.
        val cookie = "stoken=" + account.tokenStr + ";mid=" + account.mid

        // the first parameter keeps its default value
        val call = apiService.getUserRealnameInfo(sign = sign, cookie = cookie)
        call.dispatchDefault().simpleSubscribe({
            if (it.isSuccess) {
                callback?.onSuccess(it.data)
            } else {
                // On an invalid token, the registered custom logout handler runs if there is one,
                // otherwise LoginManager logs out; the caller then gets the server's code, or -100
                // if the reply has none.
                if (it.isTokenInvalid()) { //tokens已失效，调用退出登录
                    if (PorteCustomUIHelper.getLogoutHandler() != null) {
                        PorteCustomUIHelper.getLogoutHandler()?.invoke(
                            LogoutType.TOKEN,
                            PorteAccountManager.getLoggedAccount()
                        )
                    } else {
                        LoginManager.logout(LogoutType.TOKEN, PorteAccountManager.getLoggedAccount(), null)
                    }
                    callback?.onFailed(it.retCode ?: -100, it.message ?: "登录态失效，请重新登录")
                } else {
                    callback?.onFailed(it.retCode ?: -20010, it.message ?: "网络异常，请检查网络环境后再试")
                }
            }
        }, {
            // Transport errors, unlike server replies, always use the fixed -20010 code and
            // message.
            callback?.onFailed(-20010, "网络异常，请检查网络环境后再试")
        })
    }
}
