package com.torvinor.module.share.sora

/**
 * The result codes a share answers the engine with.
 */
object ShareResult {
    const val SHARE_SUCCESS = 0
    const val SHARE_SHARE_FAILED = -1
    const val SHARE_CANCEL = -2
    const val SHARE_APP_NOT_INSTALLED = -3
    const val SHARE_UNSUPPORTED = -4
}
