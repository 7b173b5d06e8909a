/*
 * Routes a web page notification to the matching bind handler: type "bindEmail" goes to
 * bindEmailResult and "bindMobile" to bindMobileResult. Any other type is ignored without calling
 * back.
 */
package com.landaren.platform.account.sdk.login.bind

import com.landaren.platform.account.sdk.callback.IBindCallback
import com.landaren.platform.account.sdk.webview.js.IWebNotifyCallback
import com.landaren.platform.account.sdk.webview.js.WebNotifyData

/**
 * web 通知回调
 */
internal class BindWebNotifyCallback(private val callback: IBindCallback) : IWebNotifyCallback {
    override fun onNotify(data: WebNotifyData) {
        /* 绑定邮箱 */
        if (data.type == "bindEmail") {
            BindWebHelper.bindEmailResult(data, callback)
            return
        }

        /* 绑定手机号 */
        if (data.type == "bindMobile") {
            BindWebHelper.bindMobileResult(data, callback)
        }
    }
}
