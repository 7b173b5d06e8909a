package com.landaren.platform.account.sdk

import android.content.Context
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo

/**
 * What the account SDK knows of the game and its servers. The base urls are the url ids
 * porteLoginBaseUrl and porteCdnBaseUrl of the SDK's configuration (assets/combo/config.json),
 * which the setting combo.server points at another host.
 */
object PorteInfo {
    /** Set by [Porte.init]; every entry answers -20001 while it is null. */
    var applicationContext: Context? = null

    var env: PorteEnv = PorteEnv.PRODUCT

    /** The login type of the latest login attempt. */
    var loginType: Int = 0

    @get:JvmName("loginBaseUrlValue")
    val loginBaseUrl: String get() = ConfigCenter.currentConfig().url("porteLoginBaseUrl")

    fun getLoginBaseUrl(): String = loginBaseUrl

    @get:JvmName("cdnBaseUrlValue")
    val cdnBaseUrl: String get() = ConfigCenter.currentConfig().url("porteCdnBaseUrl")

    fun getCdnBaseUrl(): String = cdnBaseUrl

    @get:JvmName("appIdValue")
    val appId: String get() = SDKInfo.getEnvInfo().appId

    fun getAppId(): String = appId

    val clientType: String get() = SDKInfo.getClientType().toString()

    /** The game's version name. */
    val appVersion: String
        get() = applicationContext?.let {
            runCatching { it.packageManager.getPackageInfo(it.packageName, 0).versionName }.getOrNull()
        } ?: ""

    fun obtainLoginType(): Int = loginType

    val gameBiz: String get() = SDKInfo.gameBiz()

    /** The community app itself (its QR scans are limited to the box config's game bizs). */
    fun isMYS(): Boolean = gameBiz.startsWith("bbs")

    @get:JvmName("deviceIDValue")
    val deviceID: String get() = applicationContext?.let { SDKInfo.deviceId() } ?: ""

    fun getDeviceID(): String = deviceID

    /** The id the device had before the SDK made its own (none here: the same as [deviceID]). */
    val sourceDeviceID: String get() = deviceID

    /** The TapTap client id and token of the game (sdk section of the configuration). */
    val taptapId: String get() = ConfigCenter.shipped.getJSONObject("sdk").optString("taptap_client_id")

    val taptapToken: String get() = ConfigCenter.shipped.getJSONObject("sdk").optString("taptap_client_token")

    /** The account web pages (user centre, bind, risk, real person): url id porteWebBaseUrl. */
    val webBaseUrl: String get() = ConfigCenter.currentConfig().url("porteWebBaseUrl")

    val webPlatBaseUrl: String get() = webBaseUrl + "user-center"
}
