/*
 * Handles the passport calls that PassportComboDispatcher does not. Each one maps JSON params onto
 * one Porte SDK call and turns its callback into an answer on the same InvokeCallback. Flows that
 * end in a login reuse the dispatcher's login callback, and plain success, ticket, failure and
 * cancel results share one Common adapter. The remaining flows use small callbacks that pass
 * chosen fields as a map. invoke returns false only for a name it does not know, which lets the
 * dispatcher answer -10.
 */
package com.torvinor.module.passport.platform

import android.app.Activity
import com.landaRen.sdk.platform.module.login.auth.AuthLoginManager
import com.landaren.combo.framework.InvokeCallback
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.bean.GameAuthInfo
import com.landaren.platform.account.sdk.callback.IActionTicketCallback
import com.landaren.platform.account.sdk.callback.IBindCallback
import com.landaren.platform.account.sdk.callback.ICheckRealNameCallback
import com.landaren.platform.account.sdk.callback.ICommonCallback
import com.landaren.platform.account.sdk.callback.ICrossLoginCallback
import com.landaren.platform.account.sdk.callback.IExchangeTokenCallback
import com.landaren.platform.account.sdk.callback.IFetchQRStatusCallback
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.callback.ILoginFlowErrorListener
import com.landaren.platform.account.sdk.callback.IOneKeyLoginGetPhoneCallback
import com.landaren.platform.account.sdk.callback.IQRLoginCallback
import com.landaren.platform.account.sdk.constant.TokenType
import com.landaren.platform.account.sdk.entity.TokenEntity
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.login.auth.AuthCalled
import com.landaren.platform.account.sdk.login.bind.BindWebHelper
import com.landaren.platform.account.sdk.login.douyin.PorteDouYinLoginManager
import com.landaren.platform.account.sdk.login.qr.PorteQRLoginManager
import com.landaren.platform.account.sdk.login.qr.ScanQRLoginEntity
import com.landaren.platform.account.sdk.login.realperson.IGetRealnameInfoCallback
import com.landaren.platform.account.sdk.login.realperson.RealPersonManager
import com.landaren.platform.account.sdk.login.realperson.RealnameInfoEntity
import com.landaren.platform.account.sdk.login.tap.PorteTapLoginManager
import com.landaren.platform.account.sdk.risk.IRiskVerifyCallback
import com.landaren.platform.account.sdk.risk.RiskManager
import com.landaren.platform.account.sdk.risk.RiskStage
import com.landaren.platform.account.sdk.usercenter.IUserCenterCallback
import com.landaren.platform.account.sdk.usercenter.UserCenterCallbackType
import com.landaren.platform.account.sdk.usercenter.UserCenterWebHelper
import org.json.JSONObject

/**
 * The passport_* flows beside the login screen: QR login, TapTap, one-key, DouYin, community-app
 * auth, risk verification, binding, real name and person, user centre, the stoken login, token
 * exchange, cross tokens, web-token checks, the login switch config and the flow-error listener.
 * Answers true when it knows methodName.
 */
internal object PassportFlows {
    /**
     * Implements five SDK callback interfaces at once, so one instance can be given to QR confirm,
     * real-name check, auth ticket, binding and account-info calls alike.
     */
    private class Common(private val answer: InvokeCallback) : IQRLoginCallback, ICheckRealNameCallback, IActionTicketCallback, IBindCallback,
        ICommonCallback {
        override fun onSuccess() = answer.callbackSuccess("", null)

        /**
         * Used when an SDK call ends with a ticket; the engine receives it as data under "ticket".
         */
        override fun onSuccess(ticket: String) = answer.callbackSuccess("", mapOf("ticket" to ticket))

        override fun onFailed(errCode: Int, errMsg: String) = answer.callback(errCode, errMsg, null)

        /**
         * The SDK gives no code on this cancel, so every cancelled flow that goes through Common
         * answers -20013.
         */
        override fun onCancel() = answer.callback(-20013, "cancel", null)
    }

    @Suppress("DEPRECATION") // loginBySToken: the engine may still log in with a stoken it holds
    fun invoke(method: String, json: JSONObject, answer: InvokeCallback, activity: Activity?, login: ILoginCallback): Boolean {
        // One Common per call, bound to this call's answer, so results of different calls never
        // cross.
        val common = Common(answer)
        // These methods are passed the current activity; the check below is what lets their
        // branches use activity!! without a NullPointerException.
        val needsActivity = method in setOf(
            "confirm_qr", "tap_login", "one_key_login", "douyin_login", "auth_login", "risk_verify", "bind_email", "bind_mobile",
            "check_realname", "user_center"
        )
        // Returning true marks the name as handled: the engine already has its -20003 answer and
        // must not also get -10.
        if (needsActivity && activity == null) {
            answer.callback(-20003, "no activity", null)
            return true
        }
        when (method) {
            "scan_qr" -> json.optString("url").let { url ->
                if (!PorteQRLoginManager.isSupportQRCode(url)) return true.also { answer.callback(-20003, "not a supported QR code", null) }
                // Reached only for a url that isSupportQRCode accepts; an unsupported one has
                // already answered -20003 and returned true from invoke.
                PorteQRLoginManager.fetchQRStatus(url, object : IFetchQRStatusCallback {
                    override fun onSuccess(url: String, entity: ScanQRLoginEntity) = answer.callbackSuccess(
                        "", mapOf("url" to url, "client_type" to entity.clientType, "app_name" to entity.appName, "device_name" to entity.deviceName)
                    )

                    override fun onFailed(code: Int, msg: String) = answer.callback(code, msg, null)
                })
            }
            "confirm_qr" -> PorteQRLoginManager.confirmQRLogin(activity!!, json.optString("url"), json.optString("ext").ifEmpty { null }, common)
            "cancel_qr" -> PorteQRLoginManager.cancelQRLogin(json.optString("url")).also { answer.callbackSuccess("", null) }
            "tap_login" -> PorteTapLoginManager.verify(activity!!, login)
            "one_key_get_phone" -> LoginManager.oneKeyLoginGetPhone(object : IOneKeyLoginGetPhoneCallback {
                // Answers the phone number and operator; the request's timeout, passed after this
                // callback, is 5000 unless params give one.
                override fun onSuccess(phone: String, operator: String) = answer.callbackSuccess("", mapOf("phone" to phone, "operator" to operator))

                override fun onFailed(errCode: Int, errMsg: String) = answer.callback(errCode, errMsg, null)
            }, json.optInt("timeout", 5000))
            "one_key_login" -> LoginManager.oneKeyLogin(activity!!, login)
            "douyin_pre_login" -> PorteDouYinLoginManager.preLogin(object : PorteDouYinLoginManager.PreLoginCallback {
                // token may be null and is then sent as a null value in the map.
                override fun onSuccess(token: String?, mobile: String) = answer.callbackSuccess("", mapOf("token" to token, "mobile" to mobile))

                override fun onFailed(code: Int, msg: String) = answer.callback(code, msg, null)
            })
            "douyin_login" -> PorteDouYinLoginManager.login(activity!!, json.optString("token"), login)
            "douyin_cloud_game_code" -> PorteDouYinLoginManager.getGameCodeByDouYinCloud(json.optString("code"),
                object : PorteDouYinLoginManager.GetGameCodeCallback {
                    override fun onSuccess(gameCode: String, openId: String, douyinOpenId: String) =
                        answer.callbackSuccess("", mapOf("game_code" to gameCode, "open_id" to openId, "douyin_open_id" to douyinOpenId))

                    override fun onFailed(code: Int, msg: String) = answer.callback(code, msg, null)
                })
            "auth_login" -> AuthLoginManager.login(activity!!, json.optString("auth_key"), json.optString("app_sign"),
                json.optString("bbs_package"), json.optString("bbs_min_version"), login)
            "auth_login_config" -> AuthCalled.getAuthLoginConfig(json.optString("authorize_key")) { code, msg, appId, name, icon ->
                if (code == 0) answer.callbackSuccess("", mapOf("app_id" to appId, "app_display_name" to name, "app_icon" to icon))
                else answer.callback(code ?: -1, msg ?: "", null)
            }
            "create_auth_ticket" -> AuthCalled.createAuthTicket(
                GameAuthInfo(json.optString("package_name"), json.optString("signature"), json.optString("authorize_key")), common
            )
            "risk_verify" -> RiskManager.startVerify(activity!!, json.optString("verify_type"), json.optString("ticket"), object : IRiskVerifyCallback {
                override fun onSuccess() = answer.callbackSuccess("", null)

                // Stage changes are ignored; only the end of verification is answered.
                override fun onStageChange(stage: RiskStage) {}

                override fun onFailed(code: Int, msg: String) = answer.callback(code, msg, null)

                // Unlike Common's cancel, this keeps the SDK's own cancel code.
                override fun onCancel(code: Int) = answer.callback(code, "cancel", null)
            })
            "bind_email", "bind_mobile" -> BindWebHelper.openWeb(activity!!, method == "bind_mobile", common)
            "check_realname" -> LoginManager.checkRealName(activity!!, common)
            "realname_info" -> RealPersonManager.getUserRealnameInfo(object : IGetRealnameInfoCallback {
                // data may be null, so a success can carry no real-name info.
                override fun onSuccess(data: RealnameInfoEntity?) = answer.callbackSuccess("", data)

                override fun onFailed(code: Int, msg: String) = answer.callback(code, msg, null)
            })
            "user_center" -> UserCenterWebHelper.openWeb(activity!!, object : IUserCenterCallback {
                // Every result type, successful or not, goes through callback with the SDK's code
                // (0 when it gives none); the type name in the data tells which event it was.
                override fun onResult(type: UserCenterCallbackType, code: Int?, msg: String) =
                    answer.callback(code ?: 0, msg, mapOf("type" to type.name))
            }, json.optString("combo_app_id").ifEmpty { null }, json.optBoolean("hide_address"), json.optBoolean("game_theme"))
            "login_by_stoken" -> LoginManager.loginBySToken(json.optString("stuid"), json.optString("stoken"),
                json.opt("login_type") as? Int, json.opt("account_type") as? Int, login)
            "exchange_token" -> LoginManager.exchangeToken(json.optInt("dst_token_type"), json.optString("mid"),
                TokenEntity(json.optString("token"), json.optInt("token_type", TokenType.TOKEN_TYPE_STOKEN.type)), object : IExchangeTokenCallback {
                    // The token type read above defaults to TOKEN_TYPE_STOKEN when params omit it;
                    // success answers the exchanged account.
                    override fun onSuccess(account: Account?) = answer.callbackSuccess("", account)

                    override fun onFailed(errCode: Int, errMsg: String) = answer.callback(errCode, errMsg, null)
                })
            "create_cross_token", "create_cross_token_by_game_token" -> object : ICrossLoginCallback {
                // One callback object serves both cross-token calls; only the LoginManager method
                // it is handed to differs.
                override fun onSuccess(url: String?) = answer.callbackSuccess("", mapOf("url" to url))

                override fun onFailed(errCode: Int, errMsg: String) = answer.callback(errCode, errMsg, null)
            }.let {
                if (method == "create_cross_token") LoginManager.createCrossToken(json.optString("dest"), it)
                else LoginManager.createCrossTokenByGameToken(json.optString("dest"), it)
            }
            "user_account_info_by_cookie_token" -> LoginManager.getUserAccountInfoByCookieToken(json.optString("cookie_token"),
                json.optString("aid"), json.optString("mid"), common, json.optBoolean("v1"))
            "user_account_info_by_ltoken" -> LoginManager.getUserAccountInfoByLToken(json.optString("ltoken"),
                json.optString("aid"), json.optString("mid"), common, json.optBoolean("v1"))
            "fetch_login_config" -> LoginManager.fetchLoginConfig { answer.callbackSuccess("", it) }
            // each request error of a login flow comes back at this index
            "register_login_flow_error_listener" -> LoginManager.registerLoginFlowErrorListener(object : ILoginFlowErrorListener {
                // The error text goes in the message of a success answer, with the failing url as
                // data.
                override fun onHttpRequestError(url: String, errMsg: String) = answer.callbackSuccess(errMsg, mapOf("url" to url))
            })
            else -> return false
        }
        // Every branch that did not return false counts as handled, even when its answer arrives
        // later from a callback.
        return true
    }
}
