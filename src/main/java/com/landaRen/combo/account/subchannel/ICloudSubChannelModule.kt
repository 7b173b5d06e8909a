/*
 * Declares what a cloud sub-channel offers the SDK: application setup, init reported through
 * ICloudInitCallback, a check for running in the cloud, login, pay and exit.
 */
package com.landaren.combo.account.subchannel

import android.app.Application
import com.landaRen.sdk.platform.callback.LoginCallback
import com.landaren.combo.base.IInvokeCallback

/** A sub-channel that runs the game in a cloud-game host. */
interface ICloudSubChannelModule {
    interface ICloudInitCallback {
        fun onSuccess()

        fun onFailed(code: Int, msg: String?)
    }

    fun onApplicationCreate(context: Application)

    fun cloudInit(callback: ICloudInitCallback)

    fun isRunningCloud(): Boolean

    fun cloudLogin(callback: LoginCallback)

    /**
     * Every order field is nullable, and the result arrives through callback rather than as a
     * return value.
     */
    fun cloudPay(
        amount: Int?, gameProductId: String?, currency: String?, productName: String?, productDesc: String?,
        expend: String?, notifyUrl: String?, priceTier: String?, goodsPlat: String?, bizMeta: String?,
        callback: IInvokeCallback
    )

    fun exitCloud()
}
