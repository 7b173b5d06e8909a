/*
 * Serves the engine's login, account switch, pay, product list, logout, exit, account-page and
 * role calls for the CN channel, answering most of them through CallbackManager under their combo
 * names. Outside the cloud host, login and switch share start, which prepares the login state and
 * opens either the account selection screen or a login screen. Pay goes to the combo pay module
 * when one is registered, else to the MDK PayManager. In the cloud sub-channel, login first runs
 * the cloud init and pay first checks isRunningCloud, so both fall back to the normal paths when
 * the game is not in the cloud host.
 */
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
import com.landaRen.sdk.platform.module.pay.PayManager
import com.landaRen.support.utils.GsonUtils
import com.landaRen.sdk.platform.callback.LoginCallback
import com.landaren.combo.account.ComboLoginManager
import com.landaren.combo.account.subchannel.DouYinCloudSubChannel
import com.landaren.combo.account.subchannel.ICloudSubChannelModule
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.interf.IPayPlatformModuleInternal
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.callback.ILogoutCallback
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.utilities.LifecycleIdHelper
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.CallbackManager
import com.torvinor.module.platform.PlatformTemp
import com.torvinor.module.platform.data.GameData
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.data.UserData
import org.json.JSONObject

/**
 * The CN channel template: login, switch account and logout through the MDK screens and the
 * passport module; the account pages (user center, forum, customer service) open from the
 * config's url ids. As the cloud-game sub-channel (SDKInfo.isCloudSubChannel), init, login, pay and
 * exit go through DouYinCloudSubChannel while the game runs in the cloud host.
 */
class PluginImpl private constructor() : PlatformTemp() {

    /** The cloud host's init, once the game's activity is there (the app's start has none yet); the login tries it again. */
    override fun init() {
        // Runs only once SDKConfig holds the game's Activity. onStart calls this again, so the
        // cloud init can run on each Activity start, and its result is only logged.
        if (SDKInfo.isCloudSubChannel() && SDKConfig.instance.activityInit()) DouYinCloudSubChannel.cloudInit(cloudInitLog)
    }

    override fun onStart() = init()

    /**
     * Shared by every init call; its results reach only the log and never answer the engine.
     */
    private val cloudInitLog = object : ICloudSubChannelModule.ICloudInitCallback {
        override fun onSuccess() = ComboLog.i("cloud init success")
        override fun onFailed(code: Int, msg: String?) = ComboLog.w("cloud init failed $code $msg")
    }

    /**
     * Both branches answer under "login_login", and the cloud branch can still end in start.
     */
    override fun login() = if (SDKInfo.isCloudSubChannel()) cloudLogin("login_login") else start("login_login")

    /** The cloud host's login once its init passed; outside the cloud the CN login. */
    private fun cloudLogin(funcName: String) = DouYinCloudSubChannel.cloudInit(object : ICloudSubChannelModule.ICloudInitCallback {
        override fun onSuccess() {
            // The init passed but the game is not running in the cloud host, so the normal CN
            // login takes the call.
            if (!DouYinCloudSubChannel.isRunningCloud()) return start(funcName)
            DouYinCloudSubChannel.cloudLogin(object : LoginCallback {
                override fun onSuccess(data: String) {
                    // Example: data {"open_id":"a1","guest":true} builds UserData from "a1" with
                    // extra guest=true, then answers 0 with the whole account object. A missing
                    // guest reads as false, and a missing open_id reads as an empty string.
                    val account = JSONObject(data)
                    val guest = account.optBoolean("guest")
                    SDKData.getInstance().userData = UserData(account.optString("open_id"), null, 0, false, mapOf("guest" to guest))
                    CallbackManager.callback(funcName, 0, "login success", account)
                }

                // A null message gets a fixed text, so the engine always receives one.
                override fun onFailure(code: Int, msg: String?) = CallbackManager.callback(funcName, code, msg ?: "cloud login failed")
            })
        }

        override fun onFailed(code: Int, msg: String?) = CallbackManager.callback(funcName, code, msg ?: "cloud init failed")
    })

    /** "login_switch_account": the account list (or the login screen), answered as a login. */
    fun switch_account(params: Map<String, Any>?) = start("login_switch_account")

    /** "login_exit": the CN channel has no exit dialog of its own, the game may exit (leaving the cloud host first). */
    fun exit(params: Map<String, Any>?) {
        // Leaves the cloud host first, then sends the exit answer; outside the cloud sub-channel
        // only the answer is sent.
        if (SDKInfo.isCloudSubChannel()) DouYinCloudSubChannel.exitCloud()
        CallbackManager.callback("login_exit", 0, "exit")
    }

    /** "login_pay": the pay module's cashier, answered with its result; without a pay module, the MDK pay screen; in the cloud host, its pay. */
    fun pay(params: Map<String, Any>?) {
        // Taken only when running in the cloud host, with null params turned into an empty map. A
        // cloud sub-channel outside the cloud falls through to the normal pay paths.
        if (SDKInfo.isCloudSubChannel() && DouYinCloudSubChannel.isRunningCloud()) return cloudPay(params ?: emptyMap())
        val activity = MDKConfig.getInstance().activity
        // The MDK PayManager is used only when no combo pay module is registered and an Activity
        // exists. Its result is not routed through answer here.
        if (ComboInternal.payPlatformInternal() == null && activity != null) return PayManager.getInstance().pay(activity, JSONObject(params ?: emptyMap<String, Any>()))
        // Reached when a pay module exists, or when there is neither a pay module nor an Activity;
        // in the second case toPay answers -10.
        toPay("login_pay", params) { module, json, cb -> module.pay(json, cb) }
    }

    /** "login_get_product_list": the pay module's goods list. */
    fun get_product_list(params: Map<String, Any>?) = toPay("login_get_product_list", params) { module, json, cb -> module.getProductList(json, cb) }

    private fun cloudPay(params: Map<String, Any>) {
        // Values go through toString, so numbers and strings read alike, and a missing key gives
        // null.
        fun text(key: String) = params[key]?.toString()
        // amount is parsed as a Double and then truncated, so "6.0" and "6.5" both become 6, and
        // text that does not parse becomes null.
        DouYinCloudSubChannel.cloudPay(text("amount")?.toDoubleOrNull()?.toInt(), text("product_id"), text("currency"), text("product_name"),
            text("product_desc"), text("expend"), text("notify_url"), text("price_tier"), text("goods_plat"), text("biz_meta"), answer("login_pay"))
    }

    private fun toPay(funcName: String, params: Map<String, Any>?, call: (IPayPlatformModuleInternal, String, IInvokeCallback) -> Unit) {
        // With no pay module registered, this answers -10 and stops.
        val module = ComboInternal.payPlatformInternal() ?: return CallbackManager.callback(funcName, -10, "no pay module")
        // Params are serialized to a JSON string, so a map holding product_id p1 reaches the
        // module as {"product_id":"p1"}.
        call(module, JSONObject(params ?: emptyMap<String, Any>()).toString(), answer(funcName))
    }

    private fun answer(funcName: String) = object : IInvokeCallback {
        // Data is serialized with GsonUtils and parsed back into a JSONObject for CallbackManager;
        // null data stays null.
        override fun callback(code: Int, msg: String, data: Any?) =
            CallbackManager.callback(funcName, code, msg, data?.let { JSONObject(GsonUtils.toString(it)) })

        override fun callbackSuccess(msg: String, data: Any?) = callback(0, msg, data)

        // Plain text counts as success with code 0 and carries no data.
        override fun callbackPlainText(text: String) = CallbackManager.callback(funcName, 0, text)
    }

    private fun start(funcName: String) {
        // Without the MDK Activity, this answers -1, and none of the login state below is touched.
        val activity = MDKConfig.getInstance().activity ?: return CallbackManager.callback(funcName, -1, "no activity")
        // These steps run before any screen opens, in this order: mark login as called, start a CN
        // lifecycle id for this device, notify PassportBridge, run accountListTransfer, then hand
        // funcName to LoginManager.start.
        ComboLoginManager.setLoginCalled(true)
        LifecycleIdHelper.initLoginLifecycleId(LifecycleIdHelper.AREA.CN, SDKInfo.deviceId())
        PassportBridge.onLogin()
        MDKAccountManager.accountListTransfer()
        LoginManager.getInstance().start(funcName)
        // A stored account opens the selection screen. Otherwise isNormal picks the phone login,
        // and anything else gets the account login.
        when {
            MDKAccountManager.getFirstAccount(false) != null -> SdkActivity.open(activity, SelectUiActivity::class.java)
            MDKConfig.getInstance().initConfig.isNormal -> LoginManager.getInstance().phoneLogin(null)
            else -> LoginManager.getInstance().accountLogin(null)
        }
    }

    /** The game's logout: the account stays stored (and in the account list), the login ends. */
    override fun logout() {
        // This fully qualified LoginManager is the platform account one, not the MDK LoginManager
        // imported above.
        com.landaren.platform.account.sdk.login.LoginManager.logout(LogoutType.GAME_LOGOUT, PorteAccountManager.getCurrentAccount(),
            object : ILogoutCallback {
                override fun onSuccess() {
                    // Local login state is cleared only after the platform logout succeeds. On
                    // failure the user data stays and the error code goes to the engine.
                    MDKAccountManager.setLoginStatus(false)
                    MDKConfig.getInstance().currentAccount = null
                    SDKData.getInstance().userData = null
                    CallbackManager.callLogoutResult(0, "logout success")
                }

                override fun onFailed(errCode: Int, errMsg: String) = CallbackManager.callLogoutResult(errCode, errMsg)
            })
    }

    /**
     * Null when no account is current.
     */
    override fun getAccountName(): String? = MDKAccountManager.getCurrentAccount()?.showName

    /**
     * All three pages are always offered; each opens a view intent built from the current config.
     */
    override fun hasUserCenter() = true
    override fun hasForum() = true
    override fun hasCustomerService() = true
    override fun openUserCenter() = open("mdkUserCenter")
    override fun openForum() = open("mdkForum")
    override fun openCustomerService() = open("mdkCustomerService")

    private fun open(urlId: String) {
        // The uid query parameter is appended to the configured url, for example uid=u9 for openId
        // u9, or an empty uid when no user is stored.
        val uri = Uri.parse(ConfigCenter.currentConfig().url(urlId)).buildUpon()
            .appendQueryParameter("uid", SDKData.getInstance().userData?.openId ?: "").build()
        // With no Activity, nothing opens and nothing is answered.
        MDKConfig.getInstance().activity?.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    override fun exitGame() {
        // finishAffinity closes this Activity and the ones below it in its task that share its
        // affinity.
        MDKConfig.getInstance().activity?.finishAffinity()
    }

    override fun onEnterGame(gameData: GameData) = role("enter_game", gameData)
    override fun onCreateRole(gameData: GameData) = role("create_role", gameData)
    override fun onLevelUp(gameData: GameData) = role("level_up", gameData)

    /**
     * Each role event reports type "role" with its action, role id, server id and level. The 0 and
     * empty string are the same for every action.
     */
    private fun role(action: String, gameData: GameData) = MDKKibanaReport.report("role", action, 0, "",
        mapOf("role_id" to gameData.roleId, "server_id" to gameData.serverId, "role_level" to gameData.roleLevel))

    companion object {
        // Created together with the companion, so getInstance always returns this one object.
        private val instance = PluginImpl()

        @JvmStatic
        fun getInstance() = instance
    }
}
