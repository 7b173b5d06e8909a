package com.landaRen.sdk.platform.module.login

import com.landaRen.sdk.platform.config.MDKConfig
import com.landaRen.sdk.platform.entity.Account
import com.landaRen.sdk.platform.module.passport.MDKAccountManager
import com.landaRen.sdk.platform.module.passport.PassportBridge
import com.landaren.combo.account.AccountModule
import com.landaren.platform.account.sdk.Porte
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.torvinor.module.platform.CallbackManager
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.data.UserData
import org.json.JSONObject

/**
 * The MDK login screens' flow: the passport login screen or a stored account's login, and the
 * answer to the engine's call that started it (login, or switch account).
 */
class LoginManager private constructor() {
    private var answerTo = "login_login"

    /** A login started for the engine's call funcName; its result answers that call. */
    fun start(funcName: String) {
        answerTo = funcName
    }

    fun phoneLogin(notice: String?) = showLogin()

    fun accountLogin(notice: String?) = showLogin()

    /** Back from the screen from: the login screen again. */
    fun reShowLoginUI(from: String) {
        if (MDKConfig.getInstance().initConfig.isNormal) phoneLogin(null) else accountLogin(null)
    }

    /** Logs in with an account of the account list (its stored token). */
    fun accountListLogin(account: Account) {
        val activity = MDKConfig.getInstance().activity ?: return
        com.landaren.platform.account.sdk.login.LoginManager.login(activity, account.uid ?: "", callback)
    }

    private fun showLogin() {
        Porte.showLogin(MDKConfig.getInstance().activity ?: return, callback)
    }

    private val callback = object : ILoginCallback {
        override fun onSuccess(account: com.landaren.platform.account.sdk.bean.Account?) {
            val logged = MDKAccountManager.accountFromPassport(account)
                ?: return onFailed(-1, "no account")
            MDKConfig.getInstance().currentAccount = logged
            MDKAccountManager.setLoginStatus(true)
            val guest = logged.type == 3
            SDKData.getInstance().userData = UserData(logged.uid ?: "", logged.token, logged.accountType, false, mapOf("guest" to guest))
            AccountModule.accountType = logged.accountType.toString()
            AccountModule.accountId = logged.uid ?: ""
            CallbackManager.callback(answerTo, 0, "login success", JSONObject()
                .put("open_id", logged.uid).put("combo_token", logged.token).put("account_type", logged.accountType)
                .put("account_name", logged.showName).put("guest", guest))
        }

        override fun onFailed(code: Int, msg: String) {
            CallbackManager.callback(answerTo, code, PassportBridge.toastMessage(code, msg))
        }

        override fun onCancel(code: Int) {
            CallbackManager.callback(answerTo, code, "login cancel")
        }
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
