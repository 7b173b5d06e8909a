package com.landaren.sora.share.core

/**
 * The outcome of one share, as the platforms dispatch it through ShareManager.
 */
interface ShareCallback {
    fun onShareStart()

    fun onShareSuccess()

    fun onShareCancel()

    fun onUninstalled()

    fun onShareFailure(code: Int, msg: String, targetAppInfo: ShareTargetAppInfo?)

    fun onUnSupport(shareType: String, msg: String)
}
