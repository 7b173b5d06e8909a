package com.landaren.sora.share.core

/**
 * Where a share fell back from its first target app, reported with a failure.
 */
data class ShareTargetAppInfo(
    var fallbackStage: String? = null,
    var fallbackReason: String? = null
)
