/*
 * Connects the SDK to the passport account library. When passport is enabled, onLogin sets the
 * library's login lifecycle id and registers a real-name dialog handler for the login flow. The
 * other methods turn passport result codes into localized messages or yes/no checks, and choose
 * the user and privacy agreement addresses depending on whether passport is enabled. The object
 * holds no state of its own; anything shared lives in Porte and the UI helper it writes to.
 */
package com.landaRen.sdk.platform.module.passport

import com.landaRen.sdk.platform.MDKInternal
import com.landaRen.sdk.platform.common.utils.MDKTools
import com.landaRen.sdk.platform.constants.MdkDomain
import com.landaRen.sdk.platform.module.kibana.MDKKibanaReport
import com.landaren.combo.language.MultiLangManager
import com.landaren.platform.account.sdk.Porte
import com.landaren.platform.account.sdk.constant.ErrorCode
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.utilities.LifecycleIdHelper

object PassportBridge {
    const val AREA_CODE = "+86"

    /**
     * 初始化登录模块
     */
    fun onLogin() {
        if (MDKInternal.isOpenPassport()) {
            //设置登录的lifeCycleId
            Porte.lifeCycleId = LifecycleIdHelper.loginLifecycleId
            // An empty notice with isLogin true is passed here; registerRealNameView can be called
            // again later with a real notice, and each call builds a new handler.
            registerRealNameView("", true)
        }
    }

    /**
     * 获取passport的appId
     */
    fun getAppId(): String {
        // Falls back to an empty string when no passport platform is available.
        return MDKInternal.passportPlatform()?.passportAppId() ?: ""

    }

    /**
     * 统一处理passport模块返回的toastMessage
     */
    fun toastMessage(code: Int, msg: String): String = when (code) {
        -20016 -> MultiLangManager.getString("http_time_out")
        -20015, -20017, -20018 -> MultiLangManager.getString("http_unknow_host")
        -20002, -20001, -20003 -> {
            // Only these three internal-error codes are reported, under the "passport" tag with
            // fixed code -2 and the original code and msg, before the re-login text is returned.
            MDKKibanaReport.report(
                "passport",
                "",
                -2,
                "porte internal error",
                hashMapOf<String, Any?>("code" to code, "msg" to msg)
            )
            MDKTools.getString("re_login")
        }
        -20022 -> if (msg.isNotEmpty()) MDKTools.getString("change_password_success") else msg
        -22002 -> MDKTools.getString("login_failed")
        // The when branches are checked top down, so 429 gets its own text before the 400..499
        // range applies; for example, 404 yields the 4xx text followed by "(404)".
        429 -> MultiLangManager.getString("status_code_429")
        in 400..499 -> MultiLangManager.getString("status_code_4xx") + "(" + code + ")"
        in 500..599 -> MultiLangManager.getString("status_code_5xx") + "(" + code + ")"
        -20010 -> MultiLangManager.getString("http_unknow_host")
        -20052 -> MDKTools.getString("login_jiyan_error")
        -100 -> MDKTools.getString("token_invalid")
        else -> msg
    }

    /**
     * 判断是否token失效
     */
    fun isTokenInvalid(code: Int): Boolean {
        return ErrorCode.isTokenInvalid(code)
    }

    /**
     * 判断是否是重置密码
     */
    fun isResetPassword(code: Int, msg: String): Boolean {
        // Uses the same condition as the -20022 branch of toastMessage, so that branch returns the
        // password-change text exactly when this returns true.
        return code == -20022 && msg.isNotEmpty()
    }

    /**
     * 判断是否极验验证错误
     */
    fun isGeeTestError(code: Int): Boolean {
        return code == -20052
    }

    /**
     * 获取用户协议地址
     * */
    fun getUserAgreementUrl(): String {
        // With passport enabled, a fixed portal address is returned; otherwise the configured
        // MdkDomain value is used.
        return if (MDKInternal.isOpenPassport()) {
            "https://user.account-portal.example/?hideTitle=true#/agreement?hideBack=true"
        } else {
            MdkDomain.userAgreement
        }
    }

    /**
     * 获取隐私条约地址
     * */
    fun getPrivacyAgreementUrl(): String {
        return if (MDKInternal.isOpenPassport()) {
            "https://user.account-portal.example/?hideTitle=true#/privacyAgreement?hideBack=true"
        } else {
            MdkDomain.privacyAgreement
        }
    }

    /**
     * 动态注册PorteRealNameViewHandler实名弹窗
     */
    fun registerRealNameView(notice: String, isLogin: Boolean) {
        // Wraps notice and isLogin in a new RealNameViewHandler on every call.
        PorteCustomUIHelper.registerRealNameViewHandler(
            RealNameViewHandler(
                notice,
                isLogin
            )
        )
    }
}
