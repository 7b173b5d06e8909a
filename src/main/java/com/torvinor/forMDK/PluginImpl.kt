package com.torvinor.forMDK

import android.content.Intent
import android.net.Uri
import com.landaRen.sdk.platform.SdkActivity
import com.landaRen.sdk.platform.config.MDKConfig
import com.landaRen.sdk.platform.module.kibana.MDKKibanaReport
import com.landaRen.sdk.platform.module.login.LoginManager
import com.landaRen.sdk.platform.module.login.SelectUiActivity
import com.landaRen.sdk.platform.module.passport.MDKAccountManager
import com.landaRen.sdk.platform.module.passport.PassportBridge
import com.landaRen.support.utils.GsonUtils
import com.landaren.combo.account.ComboLoginManager
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.interf.IPayPlatformModuleInternal
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.callback.ILogoutCallback
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.utilities.LifecycleIdHelper
import com.torvinor.module.platform.CallbackManager
import com.torvinor.module.platform.PlatformTemp
import com.torvinor.module.platform.data.GameData
import com.torvinor.module.platform.data.SDKData
import org.json.JSONObject

/**
 * The CN channel template: login, switch account and logout through the MDK screens and the
 * passport module; the account pages (user center, forum, customer service) open from the
 * config's url ids.
 */
class PluginImpl private constructor() : PlatformTemp() {

    override fun login() = start("login_login")

    /** "login_switch_account": the account list (or the login screen), answered as a login. */
    fun switch_account(params: Map<String, Any>?) = start("login_switch_account")

    /** "login_exit": the CN channel has no exit dialog of its own, the game may exit. */
    fun exit(params: Map<String, Any>?) = CallbackManager.callback("login_exit", 0, "exit")

    /** "login_pay": the pay module's cashier, answered with its result. */
    fun pay(params: Map<String, Any>?) = toPay("login_pay", params) { module, json, cb -> module.pay(json, cb) }

    /** "login_get_product_list": the pay module's goods list. */
    fun get_product_list(params: Map<String, Any>?) = toPay("login_get_product_list", params) { module, json, cb -> module.getProductList(json, cb) }

    private fun toPay(funcName: String, params: Map<String, Any>?, call: (IPayPlatformModuleInternal, String, IInvokeCallback) -> Unit) {
        val module = ComboInternal.payPlatformInternal() ?: return CallbackManager.callback(funcName, -10, "no pay module")
        call(module, JSONObject(params ?: emptyMap<String, Any>()).toString(), object : IInvokeCallback {
            override fun callback(code: Int, msg: String, data: Any?) =
                CallbackManager.callback(funcName, code, msg, data?.let { JSONObject(GsonUtils.toString(it)) })

            override fun callbackSuccess(msg: String, data: Any?) = callback(0, msg, data)

            override fun callbackPlainText(text: String) = CallbackManager.callback(funcName, 0, text)
        })
    }

    private fun start(funcName: String) {
        val activity = MDKConfig.getInstance().activity ?: return CallbackManager.callback(funcName, -1, "no activity")
        ComboLoginManager.setLoginCalled(true)
        LifecycleIdHelper.initLoginLifecycleId(LifecycleIdHelper.AREA.CN, SDKInfo.deviceId())
        PassportBridge.onLogin()
        MDKAccountManager.accountListTransfer()
        LoginManager.getInstance().start(funcName)
        when {
            MDKAccountManager.getFirstAccount(false) != null -> SdkActivity.open(activity, SelectUiActivity::class.java)
            MDKConfig.getInstance().initConfig.isNormal -> LoginManager.getInstance().phoneLogin(null)
            else -> LoginManager.getInstance().accountLogin(null)
        }
    }

    /** The game's logout: the account stays stored (and in the account list), the login ends. */
    override fun logout() {
        com.landaren.platform.account.sdk.login.LoginManager.logout(LogoutType.GAME_LOGOUT, PorteAccountManager.getCurrentAccount(),
            object : ILogoutCallback {
                override fun onSuccess() {
                    MDKAccountManager.setLoginStatus(false)
                    MDKConfig.getInstance().currentAccount = null
                    SDKData.getInstance().userData = null
                    CallbackManager.callLogoutResult(0, "logout success")
                }

                override fun onFailed(errCode: Int, errMsg: String) = CallbackManager.callLogoutResult(errCode, errMsg)
            })
    }

    override fun getAccountName(): String? = MDKAccountManager.getCurrentAccount()?.showName

    override fun hasUserCenter() = true
    override fun hasForum() = true
    override fun hasCustomerService() = true
    override fun openUserCenter() = open("mdkUserCenter")
    override fun openForum() = open("mdkForum")
    override fun openCustomerService() = open("mdkCustomerService")

    private fun open(urlId: String) {
        val uri = Uri.parse(ConfigCenter.currentConfig().url(urlId)).buildUpon()
            .appendQueryParameter("uid", SDKData.getInstance().userData?.openId ?: "").build()
        MDKConfig.getInstance().activity?.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    override fun exitGame() {
        MDKConfig.getInstance().activity?.finishAffinity()
    }

    override fun onEnterGame(gameData: GameData) = role("enter_game", gameData)
    override fun onCreateRole(gameData: GameData) = role("create_role", gameData)
    override fun onLevelUp(gameData: GameData) = role("level_up", gameData)

    private fun role(action: String, gameData: GameData) = MDKKibanaReport.report("role", action, 0, "",
        mapOf("role_id" to gameData.roleId, "server_id" to gameData.serverId, "role_level" to gameData.roleLevel))

    companion object {
        private val instance = PluginImpl()

        @JvmStatic
        fun getInstance() = instance
    }
}
