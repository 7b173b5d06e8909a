package com.landaren.combo.info

import com.landaren.combo.config.ConfigCenter
import com.torvinor.openapi.ComboApplication
import android.provider.Settings

/**
 * What the SDK knows of the game that runs it: the "sdk" part of the shipped configuration
 * (game biz, channel, client type, ...), the env's app id and key, and the caller's language.
 */
object SDKInfo {
    class EnvInfo(val env: Int, val appId: String, val appKey: String)

    class CallerInfo(var language: String)

    private val sdk get() = ConfigCenter.shipped.getJSONObject("sdk")

    @get:JvmName("callerInfoValue")
    val callerInfo: CallerInfo by lazy { CallerInfo(sdk.optString("language", "zh-cn")) }

    fun getCallerInfo(): CallerInfo = callerInfo

    @get:JvmName("isNapValue")
    val isNap: Boolean get() = sdk.optBoolean("nap")

    fun isNap(): Boolean = isNap

    fun gameBiz(): String = sdk.getString("game_biz")

    fun targetGame(): String = sdk.optString("target_game")

    fun getChannelId(): Int = sdk.optInt("channel_id", 1)

    fun subChannelId(): Int = sdk.optInt("sub_channel_id")

    fun getChannelVersion(): String = sdk.optString("channel_version")

    fun getClientType(): Int = sdk.optInt("client_type", 2)

    /** Whether the game runs as the cloud-game sub-channel; the setting combo.cloud_sub_channel (a system property) overrides it. */
    fun isCloudSubChannel(): Boolean = setting("combo.cloud_sub_channel") ?: sdk.optBoolean("cloud_sub_channel")

    /** Whether the cashier (the "pay" module) is registered; the setting combo.cashier (a system property) overrides it. */
    fun hasCashier(): Boolean = setting("combo.cashier") ?: sdk.optBoolean("cashier", true)

    private fun setting(name: String): Boolean? = System.getProperty(name)?.toBoolean()

    fun deviceId(): String =
        Settings.Secure.getString(ComboApplication.getContext().contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun getEnvInfo(): EnvInfo = ConfigCenter.currentConfig().let { EnvInfo(it.env, it.appId, it.appKey) }

    fun envInfoByEnvAndGameBiz(env: Int, gameBiz: String): EnvInfo =
        ConfigCenter.loadConfig(env, gameBiz).let { EnvInfo(it.env, it.appId, it.appKey) }
}
