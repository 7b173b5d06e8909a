package com.torvinor.module.platform

import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.InvokeCallback
import com.torvinor.framework.base.SDKConfig

/**
 * "login_*" calls of the engine, handed to PlatformModule by their full name; the module answers
 * through SDKConfig.callback, which finds the call's index here.
 */
object PlatformComboDispatcher : IComboDispatcher {
    override fun invoke(methodName: String, params: String?, index: Int) {
        SDKConfig.getInstance().waitAnswer("login_$methodName", InvokeCallback(index, "login_$methodName"))
        PlatformModule.invoke("login_$methodName", params)
    }

    override fun invokeReturn(methodName: String, params: String?): String =
        PlatformModule.invokeReturn("login_$methodName", params) ?: ""
}
