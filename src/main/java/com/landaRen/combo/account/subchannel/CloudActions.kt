package com.landaren.combo.account.subchannel

import com.landaren.combo.base.IInvokeCallback
import org.json.JSONObject

/** Ends a cloud init once the host's device info came: the sub-channel is then up. */
class DeviceInfoSuccessAction(val callback: ICloudSubChannelModule.ICloudInitCallback) {
    fun onDeviceInfo(deviceInfo: String) {
        DouYinCloudSubChannel.initSuccess = true
        callback.onSuccess()
    }
}

/** The pay that runs once the login check passed; the host's answer goes to callback. */
class CloudPayCheckSuccess(
    private val amount: Int?, private val gameProductId: String?, private val currency: String?,
    private val productName: String?, private val productDesc: String?, private val expend: String?,
    private val notifyUrl: String?, private val priceTier: String?, private val goodsPlat: String?,
    private val bizMeta: String?, private val callback: IInvokeCallback
) {
    fun run() {
        val order = JSONObject().put("amount", amount).put("product_id", gameProductId).put("currency", currency)
            .put("product_name", productName).put("product_desc", productDesc).put("expend", expend)
            .put("notify_url", notifyUrl).put("price_tier", priceTier).put("goods_plat", goodsPlat).put("biz_meta", bizMeta)
        DouYinCloudManager.pay(order.toString()) { code, msg ->
            if (code == 0) callback.callbackSuccess(msg) else callback.callback(code, msg)
        }
    }
}

/** Answers the pay call when the login check failed. */
class CloudPayCheckFailure(private val callback: IInvokeCallback) {
    fun run(code: Int, msg: String) {
        callback.callback(code, msg)
    }
}
