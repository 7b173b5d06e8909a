/*
 * Opens the account user-center web page for the logged-in account and turns the page's result
 * notifications into IUserCenterCallback results. openWeb checks the account, gets a cookie token
 * through the stoken when none is held, and otherwise calls openUserCenter directly.
 * openUserCenter registers a "resultCallback" JS bridge, builds the page URL, syncs account
 * cookies for it and passes the page to the configured web handler. The account field stored by
 * openWeb is read again later by getCookieList and by the change-password branch.
 */
package com.landaren.platform.account.sdk.usercenter

import android.app.Activity
import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.PorteTokenManager
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.constant.UserCenterStage
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.report.PorteReportUtils
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.utils.PorteH5logUtils
import com.landaren.platform.account.sdk.webview.PorteWebViewHelper
import com.landaren.platform.account.sdk.webview.js.IWebNotifyCallback
import com.landaren.platform.account.sdk.webview.js.JsFactory
import com.landaren.platform.account.sdk.webview.js.WebNotifyBridge
import com.landaren.platform.account.sdk.webview.js.WebNotifyData
import org.json.JSONObject

internal object UserCenterWebHelper {
    /**
     * Set only by openWeb and never refreshed by openUserCenter, so a direct openUserCenter call
     * uses whatever account the last openWeb stored, or null.
     */
    private var account: Account? = null

    fun openWeb(
        activity: Activity,
        callback: IUserCenterCallback?,
        comboAppId: String? = null,
        isHideAddress: Boolean,
        useGameTheme: Boolean
    ) {
        account = PorteAccountManager.getLoggedAccount()
        // A null account counts as invalid, because the safe call yields null and isNullOrEmpty is
        // then true; both mid and aid must be non-empty to continue.
        if (account?.mid.isNullOrEmpty() ||
            account?.aid.isNullOrEmpty()
        ) {
            PorteReportUtils.reportAccountCenter(UserCenterStage.OPEN_USER_CENTER.stage, 2)
            callback?.onResult(UserCenterCallbackType.ACCOUNT_INVALID, -20002, "")
            return
        }
        // No cookie token yet: fetch one with the stoken before opening the page
        if (PorteTokenManager.obtainCookieToken().isNullOrEmpty()) {
            // Returns without opening the page; the arguments needed to open it later are carried
            // by OpenWebRefreshCallback.
            LoginManager.getCookieTokenBySToken(OpenWebRefreshCallback(activity, callback, comboAppId, isHideAddress, useGameTheme), true)
            return
        }

        openUserCenter(activity, callback, comboAppId, isHideAddress, useGameTheme)
    }

    internal fun openUserCenter(
        activity: Activity,
        callback: IUserCenterCallback?,
        comboAppId: String? = null,
        isHideAddress: Boolean,
        useGameTheme: Boolean
    ) {
        // With no webHandler installed this returns silently: no bridge is registered, nothing is
        // reported and the callback never fires.
        val handler = PorteCustomUIHelper.webHandler ?: return
        // The bridge is registered before the page loads so the page can reach it; the URL names
        // it in succ_back_type and fail_back_type as "resultCallback:uc", URL-encoded with %3A.
        JsFactory.register("resultCallback", WebNotifyBridge(object : IWebNotifyCallback {
            override fun onNotify(data: WebNotifyData) {
                if (data.type == "uc") {
                    // The bridge is removed on the first "uc" notification, so only one result is
                    // handled per opening. Notifications of other types are ignored and leave the
                    // bridge in place.
                    PorteWebViewHelper.unRegisterJSBridge()
                    when (data.code) {
                        0 -> {
                            // Only code 0 closes the page before the scene is handled. Any other
                            // code leaves it open and reports FAILED with that code.
                            PorteWebViewHelper.webCallClose()
                            when (data.scene) {
                                "switch_account" -> { // 切换账号
                                    // When logoutHandler is set it replaces LoginManager.logout;
                                    // the same choice is made in each logout scene below.
                                    if (PorteCustomUIHelper.logoutHandler != null) {
                                        PorteCustomUIHelper.logoutHandler?.invoke(LogoutType.GAME_LOGOUT, null)
                                    } else {
                                        LoginManager.logout(LogoutType.GAME_LOGOUT, null, null)
                                    }
                                    callback?.onResult(UserCenterCallbackType.SWITCH_ACCOUNT, null, "")
                                }
                                "close_account", "delete_biz_account" -> { // 注销账号，注销通行证
                                    if (PorteCustomUIHelper.logoutHandler != null) {
                                        PorteCustomUIHelper.logoutHandler?.invoke(LogoutType.DELETE, PorteAccountManager.getLoggedAccount())
                                    } else {
                                        LoginManager.logout(LogoutType.DELETE, PorteAccountManager.getLoggedAccount(), null)
                                    }
                                    callback?.onResult(UserCenterCallbackType.UNREGISTER, null, "")
                                }
                                "token_invalid" -> { // token失效
                                    if (PorteCustomUIHelper.logoutHandler != null) {
                                        PorteCustomUIHelper.logoutHandler?.invoke(LogoutType.TOKEN, PorteAccountManager.getLoggedAccount())
                                    } else {
                                        LoginManager.logout(LogoutType.TOKEN, PorteAccountManager.getLoggedAccount(), null)
                                    }
                                    // A null responseData gives an empty message. A JSON parse
                                    // failure is logged to the H5 log and no callback result is
                                    // sent for this scene.
                                    try {
                                        val json = data.responseData?.let { JSONObject(it) }
                                        val message = json?.optString("message")
                                        callback?.onResult(UserCenterCallbackType.ACCOUNT_INVALID, -20002, message ?: "")
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        PorteH5logUtils.report("userCenter", "openUserCenter", hashMapOf("error" to e.message))
                                    }
                                }
                                "change_password" -> { // 修改密码
                                    try {
                                        val json = data.responseData?.let { JSONObject(it) }
                                        val dataJson = json?.optJSONObject("data")
                                        val newGameToken = dataJson?.optString("new_game_token")
                                        // The new game token is stored only when both it and the
                                        // current account's aid are non-empty.
                                        val aid = PorteAccountManager.getCurrentAccount()?.aid ?: ""
                                        if (!newGameToken.isNullOrEmpty() && aid != "") {
                                            PorteAccountManager.updateToken(aid, newGameToken)
                                        }
                                        // Web tokens are cleared whether or not a token was
                                        // updated, using the mid of the account stored by openWeb,
                                        // or an empty mid if none was stored.
                                        PorteTokenManager.clearWebTokens(account?.mid ?: "")
                                        callback?.onResult(UserCenterCallbackType.CHANGE_PWD, null, "")
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        PorteH5logUtils.report("userCenter", "openUserCenter", hashMapOf("error" to e.message))
                                    }
                                }
                                else -> {
                                    // Code 0 with an unrecognised scene still reports FAILED, with
                                    // a null code.
                                    callback?.onResult(UserCenterCallbackType.FAILED, null, data.message ?: "")
                                }
                            }
                        }
                        else -> {
                            callback?.onResult(UserCenterCallbackType.FAILED, data.code, data.message ?: "")
                        }
                    }
                }
            }
        }))
        val url = getUrl(comboAppId, isHideAddress, useGameTheme)
        val cookieList = getCookieList()
        // Cookies are synced before the handler loads the URL, so the first request already
        // carries them.
        PorteWebViewHelper.syncCookies(url, cookieList)
        PorteReportUtils.reportAccountCenter(UserCenterStage.OPEN_USER_CENTER.stage, 1)
        handler.invoke(activity, url, false, OpenUserCenterCallback(callback))
    }

    private fun getUrl(
        comboAppId: String?,
        isHideAddress: Boolean,
        useGameTheme: Boolean
    ): String {
        // With no comboAppId and useGameTheme false, the URL ends in #/user-center with uc_type=2,
        // and hide_address=1 comes before the fragment when requested. Otherwise it ends in
        // #/game-user-center with uc_type=1, and isHideAddress is ignored. For example, comboAppId
        // "abc" adds "&combo_appid=abc" before the back-type parameters.
        return if (comboAppId.isNullOrEmpty() && !useGameTheme) {
            "${PorteInfo.webPlatBaseUrl}?client_type=${PorteInfo.clientType}&" +
                    "game_biz=${PorteInfo.gameBiz}&app_id=${PorteInfo.appId}&app_version=${PorteInfo.appVersion}&" +
                    "succ_back_type=resultCallback%3Auc&fail_back_type=resultCallback%3Auc&" +
                    "layout=2&uc_type=2" + if (isHideAddress) "&hide_address=1#/user-center" else "#/user-center"
        } else {
            "${PorteInfo.webPlatBaseUrl}?client_type=${PorteInfo.clientType}&" +
                    "game_biz=${PorteInfo.gameBiz}&app_id=${PorteInfo.appId}&app_version=${PorteInfo.appVersion}" +
                    (if (!comboAppId.isNullOrEmpty()) "&combo_appid=$comboAppId" else "") +
                    "&succ_back_type=resultCallback%3Auc&fail_back_type=resultCallback%3Auc&" +
                    "layout=2&uc_type=1#/game-user-center"
        }
    }

    private fun getCookieList(): List<String> {
        // aid and the cookie token are each sent under both a "_v2" name and a plain name, while
        // mid is sent only as account_mid_v2. Missing values give empty cookies such as
        // "account_id=".
        return listOf(
            "account_id_v2=" + (account?.aid ?: ""),
            "account_mid_v2=" + (account?.mid ?: ""),
            "cookie_token_v2=" + (PorteTokenManager.obtainCookieToken() ?: ""),
            "account_id=" + (account?.aid ?: ""),
            "cookie_token=" + (PorteTokenManager.obtainCookieToken() ?: "")
        )
    }
}
