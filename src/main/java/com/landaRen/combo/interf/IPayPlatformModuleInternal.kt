package com.landaren.combo.interf

import com.landaren.combo.base.IInvokeCallback

/**
 * The "pay" module: a payment through the cashier and the game's goods list, each answered
 * through the callback.
 */
interface IPayPlatformModuleInternal {
    fun pay(params: String?, callback: IInvokeCallback)

    fun getProductList(params: String?, callback: IInvokeCallback)
}
