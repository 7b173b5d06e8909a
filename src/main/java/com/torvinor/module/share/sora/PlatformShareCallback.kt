/*
 * Adapts the share engine's ShareCallback events into one IShareCallback result for the engine,
 * with the combo platform and type as extras. The finished flag lets only the first success,
 * cancel or failure through and drops any later ones. onShareStart only logs.
 */
package com.torvinor.module.share.sora

import com.landaren.combo.interf.IShareModule.IShareCallback
import com.landaren.sora.share.core.ShareCallback
import com.landaren.sora.share.core.ShareTargetAppInfo
import com.torvinor.framework.utils.ComboLog

/**
 * Turns what a platform dispatches into one result for the engine, tagged with the combo platform
 * and type. With justCallbackSuccess a failure is told without the platform's own error code.
 */
class PlatformShareCallback(
    private val comboCallback: IShareCallback?,
    private val handler: ShareHandler,
    private val comboPlatform: Int,
    private val type: Int,
    private val justCallbackSuccess: Boolean
) : ShareCallback {
    private var finished = false

    private fun result(code: Int, msg: String) {
        if (finished) return
        finished = true
        comboCallback?.onShareResult(code, msg, "platform" to comboPlatform, "type" to type)
    }

    override fun onShareStart() {
        ComboLog.d("share started on platform $comboPlatform")
    }

    override fun onShareSuccess() = result(ShareResult.SHARE_SUCCESS, "share success")

    override fun onShareCancel() = result(ShareResult.SHARE_CANCEL, "share cancel")

    override fun onUninstalled() = result(ShareResult.SHARE_APP_NOT_INSTALLED, "share failed | app not installed")

    override fun onShareFailure(code: Int, msg: String, targetAppInfo: ShareTargetAppInfo?) =
        result(
            ShareResult.SHARE_SHARE_FAILED,
            "share failed | ${if (justCallbackSuccess) msg else "$code $msg"}${handler.fallbackTrace(targetAppInfo)}"
        )

    override fun onUnSupport(shareType: String, msg: String) =
        result(ShareResult.SHARE_UNSUPPORTED, "share failed | type $shareType unsupported: $msg")
}
