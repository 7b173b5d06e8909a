/*
 * Routes calls from the framework to one of several `PlatformTemp` implementations that are loaded
 * by class name at startup. `attachBaseContext` fills `cacheTemp`, which maps each implementation
 * that loaded to the env numbers it serves. A later `moduleCall("set_env")` uses `findTemp` to
 * store the matching implementation in `mTemp`. Until then, lifecycle events fan out to every
 * cached implementation; afterwards only `mTemp` receives them. `invoke` and `invokeReturn` answer
 * some function names directly or through `PlatformHandler`, and pass the rest to `mTemp` by
 * reflection. Player and server state is read from and written to the shared `SDKData` singleton.
 */
package com.torvinor.module.platform

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils

import com.torvinor.framework.base.BaseModule
import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.trace.FrameworkTracker
import com.torvinor.framework.utils.ClassUtils
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.module.ai.AntiIndulgenceManagerV2
import com.torvinor.module.platform.trace.MDKTracker
import com.torvinor.module.platform.utils.PlatformTools
import com.torvinor.support.base.Icon
import com.torvinor.support.base.utils.ComboDataReportUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IChannelModule
import com.torvinor.module.platform.data.UserData

import org.json.JSONObject

@Deprecated("直接使用ComboInternal")
object PlatformModule : BaseModule(), IChannelModule {

    override fun getLoginData(): UserData? = SDKData.getInstance().userData

    override fun getRoleId(): String = SDKData.getInstance().gameData.roleId

    override fun getServerId(): String = SDKData.getInstance().gameData.serverId

    /**
     * Key under which a non-JSON params string is stored as the only map entry for reflected
     * calls, e.g. params "42" becomes {default_key=42}.
     */
    const val DEFAULT_KEY = "default_key"

    const val RESULT_DATA = "result_data"

    /**
     * Implementation chosen by `set_env`. It stays null until then, or if no cached env list
     * matches. While it is null, `invokeReturn` answers with a -10 error and `invoke` silently
     * skips the `mTemp?.` calls.
     */
    var mTemp: PlatformTemp? = null

    /**
     * 外显游戏资源类型
     */
    val gameResType: String
        get() = SDKInfo.targetGame()

    /**
     * Maps each loaded implementation to the env numbers it serves. It is a `HashMap`, so
     * iteration order, and therefore which implementation `findTemp` picks when lists overlap, is
     * not defined.
     */
    @JvmField
    val cacheTemp = HashMap<PlatformTemp, List<Int>>()

    override fun attachBaseContext(context: Context, params: String?) {
        ComboLog.d("platform attach base context :$params")

        // Sorts configured env numbers by area. For example, entries cn/1, os/2 and os/3 give
        // chinaList [1] and osList [2, 3]; entries with any other area are logged and dropped.
        val chinaList = mutableListOf<Int>()
        val osList = mutableListOf<Int>()
        ConfigCenter.configurations().forEach {
            when (it.area) {
                "cn" -> {
                    chinaList.add(it.env)
                }
                "os" -> {
                    osList.add(it.env)
                }
                else -> ComboLog.e("find unknown area '${it.area}' in runtime config")
            }
        }

        // When the runtime config names a class under jar_name, only that class is loaded, and it
        // serves a single env taken from the "env" extension. A missing or non-numeric value
        // becomes 0, e.g. "abc" gives [0].
        val className = ConfigCenter.runtimeConfig().extensionValue("jar_name")
        if (className != null) {
            val env = ConfigCenter.runtimeConfig().extensionValue("env")?.let {
                return@let try {
                    Integer.parseInt(it)
                } catch (e: Exception) {
                    0
                }
            } ?: 0
            // A class that fails to load comes back null and is simply left out of `cacheTemp`.
            val temp = ClassUtils.classLoading<PlatformTemp>(className, false)
            temp?.let {
                cacheTemp[temp] = listOf(env)
            }
        } else {
            // Without jar_name, both fixed implementations are tried: the first is bound to the cn
            // envs and the second to the os envs. Either one may be absent.
            val temp = ClassUtils.classLoading<PlatformTemp>("com.torvinor.forMDK.PluginImpl", false)
            temp?.let {
                cacheTemp[temp] = chinaList
            }
            val temp1 = ClassUtils.classLoading<PlatformTemp>("com.torvinor.forMDKOS.PluginImpl", false)
            temp1?.let {
                cacheTemp[temp1] = osList
            }
        }
        // Every cached implementation gets the base context before the handler does, because no
        // implementation has been selected yet.
        cacheTemp.forEach {
            it.key.attachBaseContext(context)
        }
        PlatformHandler.getInstance().attachBaseContext(context)
    }

    override fun setDevParams(params: String) {
    }

    override fun onAppBackground() {
        super.onAppBackground()
        PlatformHandler.getInstance().onAppBackground()
        // On an overseas config, the anti-indulgence manager is stopped while the app is
        // backgrounded and restarted in `onAppForward`.
        if (ConfigCenter.currentConfig().isOversea) {
            AntiIndulgenceManagerV2.getInstance().stop()
        }
        // Same dispatch rule as the activity callbacks below: once `set_env` has chosen `mTemp`,
        // only it is notified; otherwise every cached implementation is.
        mTemp?.let {
            mTemp?.onAppBackground()
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onAppBackground()
            }
        }
    }

    override fun onAppForward() {
        super.onAppForward()
        PlatformHandler.getInstance().onAppForward()
        if (ConfigCenter.currentConfig().isOversea) {
            AntiIndulgenceManagerV2.getInstance().restart()
        }
        mTemp?.let {
            mTemp?.onAppForward()
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onAppForward()
            }
        }
    }

    /**
     * Creation and init always reach every cached implementation, whether or not `mTemp` is set.
     */
    override fun appOnCreate(app: Application) {
        cacheTemp.forEach {
            it.key.appOnCreate(app)
        }
    }

    override fun init() {
        PlatformHandler.getInstance().init()
        cacheTemp.forEach {
            it.key.init()
        }
    }

    /**
     * Every call is logged and reported first. A handful of names are answered from `mTemp` or
     * `SDKData` directly. Any other name is mapped to a method name and invoked reflectively with
     * the parsed params; a null result becomes a -10 "no such method" JSON.
     */
    override fun invokeReturn(funcName: String, params: String?): String? {
        ComboLog.i("invokeReturn funcName $funcName params $params")

        PlatformTools.kibanaReport(hashMapOf<String, Any?>("type" to "invokeReturn", "func_name" to funcName, "params" to params))

        if (mTemp == null) {
            return FrameworkHandler.getInstance().getResultJson(-10, "没有找到实体接入代码")
        }

        var map: Map<String, Any>? = null
        when (funcName) {
            "login_has_forum" -> {
                return mTemp!!.hasForum().toString()
            }
            "login_has_customer_service" -> {
                return mTemp!!.hasCustomerService().toString()
            }
            "login_get_asterisk_name" -> {
                // First asks the implementation through reflection, with an empty map. If that
                // yields null, it masks the account name locally and tells the helper whether the
                // implementation supplied a name of its own.
                val result = ClassUtils.invokeReturn(mTemp, FrameworkHandler.getInstance().getFuncName(funcName)!!, hashMapOf<String, Any>())
                PlatformTools.kibanaReport(hashMapOf<String, Any?>("result" to result?.toString()))
                return result?.toString() ?: PlatformTools.getAsteriskName(getAccountName(), hasNickName())
            }
            "login_has_scan_func" -> {
                // Returns "false" when QR is disabled. When QR is enabled on channel 1, a user
                // whose "guest" entry is true gets "false" and everyone else "true". Any other
                // channel gets "true".
                return if (SDKData.getInstance().initData.qrEnabled) {
                    if (SDKInfo.getChannelId() == 1) {
                        return if (SDKData.getInstance().userData?.getDataByKey("guest") == true) {
                            "false"
                        } else {
                            "true"
                        }
                    }
                    return "true"
                } else {
                    "false"
                }
            }
            "login_has_user_center" -> return mTemp!!.hasUserCenter().toString()
            "login_get_account_name" -> return getAccountName()
        }

        // Only names not answered above reach this point. A JSON object becomes a map. If parsing
        // throws, a non-empty string is wrapped under `DEFAULT_KEY`, and an empty or null string
        // leaves the map null.
        try {
            map = FrameworkHandler.getInstance().getMap(JSONObject(params))
        } catch (e: Exception) {
            ComboLog.d("params is not the type of json")
            if (!TextUtils.isEmpty(params)) {
                map = HashMap()
                map.put(DEFAULT_KEY, params!!)
            } else {
                ComboLog.d("params is null")
            }
        }
        // The function name must have a method-name mapping, otherwise `!!` throws.
        val result = ClassUtils.invokeReturn(mTemp, FrameworkHandler.getInstance().getFuncName(funcName)!!, map)
        return result?.let {
            return@let result.toString()
        } ?: FrameworkHandler.getInstance().getResultJson(-10, "no such method $funcName")
    }

    /**
     * Prefers the implementation's own account name. If that is empty, it falls back to the
     * logged-in user's openId, or "" when no user is stored. It relies on `mTemp` being non-null,
     * which `invokeReturn` has already checked.
     */
    private fun getAccountName(): String {
        val accountName = mTemp!!.getAccountName()
        return if (TextUtils.isEmpty(accountName)) {
            if (SDKData.getInstance().userData == null) "" else SDKData.getInstance().userData!!.openId
        } else {
            accountName!!
        }
    }

    /**
     * True only when the implementation reports a non-empty account name.
     */
    private fun hasNickName(): Boolean {
        return !TextUtils.isEmpty(mTemp!!.getAccountName())
    }


    /**
     * Params are parsed up front, using the same JSON-or-`DEFAULT_KEY` rule as `invokeReturn`.
     * Names in the two `when` blocks are handled and return. Any other name is invoked
     * reflectively on `mTemp`; when that reports false, a -10 error JSON is sent through the
     * `SDKConfig` callback keyed by `funcName`. Unlike `invokeReturn`, a null `mTemp` is not
     * rejected up front.
     */
    override fun invoke(funcName: String, params: String?) {
        ComboLog.i("invoke funcName $funcName params $params")

        PlatformTools.kibanaReport(hashMapOf<String, Any?>("type" to "invoke", "func_name" to funcName, "params" to params))

        var map: Map<String, Any>? = null
        try {
            map = FrameworkHandler.getInstance().getMap(JSONObject(params))
        } catch (e: Exception) {
            ComboLog.d("params is not the type of json")
            if (!TextUtils.isEmpty(params)) {
                map = HashMap()
                map.put(DEFAULT_KEY, params!!)
            } else {
                ComboLog.d("params is null")
                map = null
            }
        }

        when (funcName) {
            "login_open_customer_service" -> {
                mTemp?.openCustomerService()
                return
            }

            "login_open_forum" -> {
                mTemp?.openForum()
                return
            }

            "login_open_user_center" -> {
                mTemp?.openUserCenter()
                return
            }

            "login_enter_game" -> {
                // The role string is recorded and the map is applied first; only then is
                // `gameData` passed to the implementation and the handler's enterGame run.
                ComboDataReportUtils.setRole(params)
                PlatformHandler.getInstance().map2extData(map)
                mTemp?.onEnterGame(SDKData.getInstance().gameData)
                PlatformHandler.getInstance().enterGame()
                FrameworkTracker.log(FrameworkTracker.GAME_ENTER_GAME)
                return
            }
            "login_create_role" -> {
                PlatformHandler.getInstance().map2extData(map)
                mTemp?.onCreateRole(SDKData.getInstance().gameData)
                return
            }
            "login_level_up" -> {
                PlatformHandler.getInstance().map2extData(map)
                mTemp?.onLevelUp(SDKData.getInstance().gameData)
                // Level-up is also forwarded to the internal notice interface, with an empty
                // string.
                ComboInternal.noticeInternal()?.levelUp("")
                return
            }
            "login_get_product_list" -> {
                PlatformHandler.getInstance().getProductList(mTemp, map)
                return
            }

            "login_pay" -> {
                // The pay attempt is traced before the handler receives the implementation and
                // map.
                MDKTracker.tracePay(0, 4)
                PlatformHandler.getInstance().pay(mTemp, map)
                return
            }

            "login_will_enter_game" -> {
                ComboDataReportUtils.setRole(params)
                PlatformHandler.getInstance().map2extData(map)
                FrameworkTracker.log(FrameworkTracker.GAME_ENTER_GAME)

                // Overseas builds defer to the handler. Otherwise the will-enter result is
                // reported as success at once and the implementation gets `onEnterGame` directly.
                if (ConfigCenter.currentConfig().isOversea) {
                    PlatformHandler.getInstance().willEnterGame(mTemp, map)
                } else {
                    CallbackManager.getInstance().callWillEnterGameResult(0, "willEnterGame success")
                    mTemp?.onEnterGame(SDKData.getInstance().gameData)
                }
                return
            }

            "login_exit" -> {
                PlatformHandler.getInstance().exit(mTemp)
                return
            }

            "login_get_price_tier" -> {
                PlatformHandler.getInstance().getPriceTier(params)
                return
            }

            "login_login" -> {
                FrameworkTracker.log(FrameworkTracker.GAME_CALL_LOGIN)
                PlatformHandler.getInstance().login(mTemp)
                return
            }

            "login_logout" -> {
                PlatformHandler.getInstance().logout(mTemp)
                return
            }
        }


        when (funcName) {

            "login_switch_role" -> {
                // 切换角色的回调需要在此处触发, 但由注入的代码触发切换角色
                if (!ClassUtils.invoke(mTemp, FrameworkHandler.getInstance().getFuncName(funcName)!!, map)) {
                    if (mTemp?.logoutType != 104) {
                        mTemp?.logout()
                    }
                    CallbackManager.getInstance().callSwitchRoleResult(0, "switch role success")
                }
                return
            }
            "login_scan_code" -> {
                // Returns without doing anything, so this name never reaches the reflective
                // fallback or its error callback.
                return
            }

            "login_set_server_id" -> {
                // An empty or null server id is ignored. Otherwise it is stored in `gameData` and
                // forwarded to the internal notice interface.
                if (!TextUtils.isEmpty(params)) {
                    SDKData.getInstance().gameData.serverId = params!!
                    ComboInternal.noticeInternal()?.setServerID(params)
                }
                return
            }

            "login_set_language" -> {
                PlatformHandler.getInstance().setLanguage(mTemp, map)
                return
            }

            "login_exit_game" -> {
                mTemp?.exitGame()
                return
            }

            "login_logout_without_confirm" -> {
                // Same logout rule as the switch-role fallback: 104 skips the implementation's
                // logout, but the callback is reported either way.
                if (mTemp?.logoutType != 104) {
                    mTemp?.logout()
                }
                CallbackManager.getInstance().callLogoutWithoutConfirm(0, "logout with confirm success")
                return
            }

            "login_set_device_id" -> {
                // The device id goes to every cached implementation rather than `mTemp`, so it
                // also reaches them before `set_env`. Reflection results are ignored here.
                cacheTemp.forEach {
                    ClassUtils.invoke(it.key, FrameworkHandler.getInstance().getFuncName(funcName)!!, map)
                }
                return
            }
        }
        if (!ClassUtils.invoke(mTemp, FrameworkHandler.getInstance().getFuncName(funcName)!!, map)) {
            SDKConfig.getInstance().callback(funcName, FrameworkHandler.getInstance().getResultJson(-10, "no such method $funcName", funcName))
        }
    }

    /**
     * Returns the first cached implementation whose env list contains the current env. For
     * example, env 2 with the overseas list [2, 3] selects the overseas one; if no list contains
     * the env, the result is null.
     */
    private fun findTemp(): PlatformTemp? {
        cacheTemp.forEach {
            if (it.value.contains(SDKInfo.getEnvInfo().env)) {
                return it.key
            }
        }
        return null
    }

    override fun moduleCall(fromModuleName: String, funcName: String, params: String?) {
        ComboLog.i("module call , from module name -> $fromModuleName,func name -> $funcName,params -> $params")
        // `set_env` is the only name this acts on. It reselects `mTemp` on each call, then passes
        // the game resource type, the handler env and, if non-empty, the env string on to the
        // implementation.
        if (funcName == "set_env") {
            mTemp = findTemp()
            mTemp?.setGameResType(gameResType)
            PlatformHandler.getInstance().setEnv(params)
            if (!TextUtils.isEmpty(params)) {
                mTemp?.setEnv(params!!)
            }
        }
    }

    override fun moduleCallReturn(funcName: String, params: String?): String? {
        // Lookups come from `SDKData`. Unknown names return "", while token, openId and account
        // type return null when no user is stored.
        when (funcName) {

            "get_icon_path" -> {
                return if (TextUtils.isEmpty(params)) {
                    ""
                } else {
                    Icon.getIcon(params!!)
                }
            }

            "get_string" -> {
                return PlatformTools.getString(params)
            }

            "get_combo_token" -> {
                return SDKData.getInstance().userData?.token
            }

            "get_open_id" -> {
                return SDKData.getInstance().userData?.openId
            }

            "get_region" -> {
                return SDKData.getInstance().gameData.serverId
            }

            "get_role_id" -> {
                return SDKData.getInstance().gameData.roleId
            }

            "has_login_info" -> {
                // "true" only when both server id and role id are non-empty.
                return (!TextUtils.isEmpty(SDKData.getInstance().gameData.serverId) && !TextUtils.isEmpty(SDKData.getInstance().gameData.roleId)).toString()
            }

            "get_level" -> {
                return SDKData.getInstance().gameData.roleLevel
            }

            "get_account_type" -> {
                return SDKData.getInstance().userData?.accountType?.toString()
            }
        }

        return ""
    }

    /**
     * While `mTemp` is null, each activity callback below is sent to every cached implementation;
     * once it is set, only `mTemp` receives it.
     */
    override fun onStart() {
        mTemp?.let {
            mTemp?.onStart()
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onStart()
            }
        }

    }

    override fun onResume() {
        mTemp?.let {
            mTemp?.onResume()
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onResume()
            }
        }
    }

    override fun onRestart() {
        mTemp?.let {
            mTemp?.onRestart()
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onRestart()
            }
        }
    }

    override fun onPause() {
        mTemp?.let {
            mTemp?.onPause()
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onPause()
            }
        }
    }

    override fun onStop() {
        mTemp?.let {
            mTemp?.onStop()
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onStop()
            }
        }
    }

    override fun onDestroy() {
        mTemp?.let {
            mTemp?.onDestroy()
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onDestroy()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {

        mTemp?.let {
            mTemp?.onNewIntent(intent)
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onNewIntent(intent)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        mTemp?.let {
            mTemp?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mTemp?.let {
            mTemp?.onActivityResult(requestCode, resultCode, data)
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onActivityResult(requestCode, resultCode, data)
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle?) {
        mTemp?.let {
            mTemp?.onSaveInstanceState(outState)
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onSaveInstanceState(outState)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        mTemp?.let {
            mTemp?.onConfigurationChanged(newConfig)
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onConfigurationChanged(newConfig)
            }
        }
    }

    override fun onBackPressed() {
        mTemp?.let {
            mTemp?.onBackPressed()
        } ?: kotlin.run {
            cacheTemp.forEach {
                it.key.onBackPressed()
            }
        }
    }

    /**
     * Env strings "2" and "3" count as os, and "1" and "3" count as dev, so "3" is both.
     */
    private fun isOs(env: String?): Boolean {
        return env == "2" || env == "3"
    }

    private fun isDev(env: String?): Boolean {
        return env == "1" || env == "3"
    }

}
