package com.landaren.sdk.payplatform.constant

import android.os.Build
import com.google.gson.annotations.SerializedName
import com.landaren.sdk.payplatform.lasion.BuildConfig

enum class RemotePayPlat(val value: String) { ALIPAY("ALIPAY"), WECHAT("WECHAT"), CBINAUMS("CBINAUMS") }

enum class RemotePayType(val value: String) { ALIPAY("ALIPAY"), PCREDIT("PCREDIT"), WECHAT("WECHAT"), UNIONPAU("UNIONPAY") }

enum class RemotePAYMethod { ALI_ALIPAY, ALI_PCREDIT, WECHAT_WECHAT, UMS_WECHAT, UMS_ALIPAY, UMS_UNIONPAY }

enum class RemotePAYAbility(val value: String) { APP_PAY("APP_PAY"), H5_PAY("H5_PAY") }

/** What the user is told for an Alipay SDK result code. */
object AliPaySDKErrorTip {
    fun toTip(code: String): String = when (code) {
        "6001" -> "Payment cancelled"
        "6002" -> "Network error, please try again"
        "5000" -> "This order is being paid already"
        "8000" -> "Payment is being processed"
        else -> "Payment failed ($code)"
    }
}

/** What the user is told for a WeChat SDK error code. */
object WeChatSDKPayErrorTip {
    fun toTip(code: String): String = when (code) {
        "-2" -> "Payment cancelled"
        "-5" -> "WeChat does not support this payment"
        else -> "Payment failed ($code)"
    }
}

/** What the user is told when the WeChat web payment fails. */
object WeChatH5PayPayErrorTip {
    fun toTip(code: String): String = when (code) {
        "-3" -> "WeChat is not installed"
        else -> "Payment failed ($code)"
    }
}

/** The order as the H5 cashier's query parameter order_info carries it. */
data class H5UrlQueryOrderInfo(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("product_name") val productName: String,
    @SerializedName("product_amount") val productAmount: Int,
    @SerializedName("product_id") val productId: String,
    @SerializedName("account_id") val accountId: String,
    @SerializedName("role_id") val roleId: String,
    @SerializedName("pay_amount") val payAmount: Int = 1,
    @SerializedName("price_tier") val priceTier: String
)

/** The device as the H5 cashier's query parameter sys_info carries it. */
data class H5UrlQuerySySInfo(
    @SerializedName("device_model") val deviceModel: String = Build.MODEL ?: "",
    @SerializedName("os_version") val osVersion: String = Build.VERSION.RELEASE ?: "",
    @SerializedName("sdk_version") val sdkVersion: String = BuildConfig.APP_VERSION
)
