/*
 * Turns a generic network response into one of two caller-supplied callbacks. On success the
 * payload is written back to JSON text and parsed into a JSONObject for successAction. On failure
 * the response's code and message, or fixed defaults when they are absent, go to failedAction. An
 * invalid token first triggers logout, through the custom logout handler when one is registered
 * and otherwise through LoginManager, before failedAction runs.
 */
package com.landaren.platform.account.sdk.login

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.utilities.JsonHelper
import org.json.JSONObject

internal class ActionTicketLambda(
    private val successAction: ((JSONObject) -> Unit),
    private val failedAction: ((code: Int, msg: String) -> Unit)
) :
    Function1<CommonResponse<Any?>, Unit> {
    override operator fun invoke(it: CommonResponse<Any?>) {
        if (it.isSuccess) {
            // Any serialization or parse error is caught and replaced by an empty JSONObject, so
            // successAction still runs for every successful response.
            val jsonObject = try {
                JSONObject(JsonHelper.toJSONString(it.data))
            } catch (e: Exception) {
                e.printStackTrace()
                JSONObject()
            }
            successAction.invoke(jsonObject)
        } else {
            if (it.isTokenInvalid) {
                val logoutHandler = PorteCustomUIHelper.logoutHandler
                if (logoutHandler != null) {
                    logoutHandler.invoke(LogoutType.TOKEN, PorteAccountManager.loggedAccount)
                } else {
                    //Token失效 先尝试清理本地数据
                    LoginManager.logout(
                        LogoutType.TOKEN,
                        PorteAccountManager.loggedAccount,
                        null
                    )
                }
                // Logout has been started before this call; a missing code defaults to -100.
                failedAction.invoke(
                    it.retCode ?: -100,
                    it.message ?: "登录态失效，请重新登录"
                )
            } else {
                failedAction.invoke(
                    it.retCode ?: -20010,
                    it.message ?: "网络异常，请检查网络环境后再试"
                )
            }
        }
    }

}
