package com.landaren.sdk.payplatform

import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.sdk.payplatform.caller.CustomPayInfo
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * The pay platform's settings: where the cashier lives (url ids "cashierDomain" and "cashierH5" of
 * the SDK's config), the game and the WeChat app the payments go to.
 */
object LasionConfig {
    /** What the combo side hands the cashier: a fixed H5 cashier address and the device's OAID. */
    class ComboInterface(var h5CashierDomainUrl: String? = null, var oaid: String? = null)

    /** The cashier's native API base (Retrofit needs the trailing slash) and its H5 page, "%s" the game biz. */
    class NativeInnerEnv(val domain: String, val h5Url: String)

    var comboInterface: ComboInterface? = null

    val currentNativeInnerEnv: NativeInnerEnv
        get() = ConfigCenter.currentConfig().let { NativeInnerEnv(it.url("cashierDomain"), it.url("cashierH5")) }

    val gameBiz: String get() = SDKInfo.gameBiz()

    var customGameBiz: String? = null

    var customPayInfo: CustomPayInfo? = null

    var weChatAppId: String = ""

    var wxApi: IWXAPI? = null
}
