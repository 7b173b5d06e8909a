/*
 * ShareModule initialises the shared ShareHandler when it is constructed and forwards sharing and
 * channel queries to it. ShareComboDispatcher maps the engine's "share_*" calls onto the module
 * from ComboInternal.shareInternal(). It answers through an InvokeCallback bound to the call's
 * index.
 */
package com.torvinor.module.share.sora

import android.content.Context
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.framework.InvokeCallback
import com.landaren.combo.interf.IShareModule
import com.landaren.combo.interf.IShareModule.IShareCallback

/**
 * The "share" module: the share engine and its platforms start with it.
 */
class ShareModule(context: Context) : IShareModule {
    init {
        ShareHandler.instance.init(context)
    }

    override fun share(params: String?, callback: IShareCallback?) = ShareHandler.instance.share(params, callback)

    override fun usableShareChannels() = ShareHandler.instance.usableShareChannels()
}

/**
 * The engine's "share_*" names.
 */
object ShareComboDispatcher : IComboDispatcher {
    override fun invoke(methodName: String, params: String?, index: Int) {
        val callback = InvokeCallback(index, "share_$methodName")
        // With no share module present, the call returns without answering, even for unknown
        // names.
        val module = ComboInternal.shareInternal() ?: return
        when (methodName) {
            "share" -> module.share(params, object : IShareCallback {
                override fun onShareResult(code: Int, msg: String, vararg extra: Pair<String, Any>) {
                    // The result's extras, such as platform and type, become a map in the answer.
                    callback.callback(code, msg, extra.toMap())
                }
            })
            "usable_share_channels" -> callback.callbackPlainText(module.usableShareChannels())
            else -> if (index >= 0) callback.callback(-10, "no such method: share_$methodName")
        }
    }

    /**
     * The synchronous path answers "[]" when no module is present and a -10 JSON for any other
     * name.
     */
    override fun invokeReturn(methodName: String, params: String?): String = when (methodName) {
        "usable_share_channels" -> ComboInternal.shareInternal()?.usableShareChannels() ?: "[]"
        else -> "{\"ret\":\"-10\",\"msg\":\"no such method: share_$methodName found in ${javaClass.name}\"}"
    }
}
