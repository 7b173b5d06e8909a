/*
 * Receives the channel calls that PlatformModule forwards and passes them to the loaded
 * PlatformTemp. Login and logout call the template directly. The other calls are found by
 * reflection through ClassUtils.invoke, using the framework's method name for the call. When the
 * template is null or lacks the method, the engine is answered with -10 under the call's name.
 * Role params are copied into the shared SDKData.gameData, which enterGame logs.
 */
package com.torvinor.module.platform

import android.content.Context
import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.utils.ClassUtils
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo

/**
 * The channel calls PlatformModule hands on: role data, login and logout through the template, and
 * the template's pay calls, found by name (`pay(Map)`...); with no template or method the engine
 * gets -10.
 */
object PlatformHandler {
    fun getInstance() = this

    fun attachBaseContext(context: Context) {
        ComboLog.d("platform handler attached to ${context.packageName}")
    }

    fun init() {}

    fun onAppBackground() {}

    fun onAppForward() {}

    /** The role params of enter-game, create-role and level-up into SDKData.gameData. */
    fun map2extData(map: Map<String, Any>?) {
        // A null map leaves gameData untouched, and absent keys keep their earlier values. Each
        // present value is stored via toString, so a level of 30 becomes "30".
        map ?: return
        val game = SDKData.getInstance().gameData
        map["role_id"]?.let { game.roleId = it.toString() }
        map["server_id"]?.let { game.serverId = it.toString() }
        map["role_level"]?.let { game.roleLevel = it.toString() }
        map["server_name"]?.let { game.serverName = it.toString() }
        map["role_name"]?.let { game.roleName = it.toString() }
    }

    fun enterGame() {
        ComboLog.i("enter game: role ${SDKData.getInstance().gameData.roleId}")
    }

    fun login(temp: PlatformTemp?) {
        if (temp == null) return noTemplate("login_login")
        temp.login()
    }

    fun logout(temp: PlatformTemp?) {
        if (temp == null) return noTemplate("login_logout")
        // A template whose logoutType is 104 handles logout itself, so nothing is called and no
        // answer is sent from here.
        if (temp.logoutType != 104) temp.logout()
    }

    fun getProductList(temp: PlatformTemp?, map: Map<String, Any>?) = byName(temp, "login_get_product_list", map)

    fun pay(temp: PlatformTemp?, map: Map<String, Any>?) = byName(temp, "login_pay", map)

    fun willEnterGame(temp: PlatformTemp?, map: Map<String, Any>?) = byName(temp, "login_will_enter_game", map)

    fun exit(temp: PlatformTemp?) = byName(temp, "login_exit", null)

    fun setLanguage(temp: PlatformTemp?, map: Map<String, Any>?) = byName(temp, "login_set_language", map)

    fun getPriceTier(params: String?) {
        SDKConfig.getInstance().callback("login_get_price_tier", FrameworkHandler.getResultJson(-10, "no price tier: $params"))
    }

    fun setEnv(params: String?) {
        // A params string that isn't an integer, such as "test", is ignored. "2" calls
        // ConfigCenter.setEnv(2, ...) for the current game.
        params?.toIntOrNull()?.let { ConfigCenter.setEnv(it, SDKInfo.gameBiz()) }
    }

    private fun byName(temp: PlatformTemp?, funcName: String, map: Map<String, Any>?) {
        // The name from getFuncName is asserted non-null with !!.
        if (!ClassUtils.invoke(temp, FrameworkHandler.getFuncName(funcName)!!, map)) {
            SDKConfig.getInstance().callback(funcName, FrameworkHandler.getResultJson(-10, "no such method $funcName", funcName))
        }
    }

    private fun noTemplate(funcName: String) {
        SDKConfig.getInstance().callback(funcName, FrameworkHandler.getResultJson(-10, "没有找到实体接入代码", funcName))
    }
}
