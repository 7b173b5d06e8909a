package com.torvinor.module.share.sora

import com.landaren.combo.interf.IShareModule.IShareCallback
import com.torvinor.framework.utils.ComboLog

/**
 * The engine's callback for one share; it logs each result it passes on.
 */
class ShareCallbackAdapter(private val callback: IShareCallback?) : IShareCallback {
    override fun onShareResult(code: Int, msg: String, vararg extra: Pair<String, Any>) {
        ComboLog.i("share result $code: $msg")
        callback?.onShareResult(code, msg, *extra)
    }
}
