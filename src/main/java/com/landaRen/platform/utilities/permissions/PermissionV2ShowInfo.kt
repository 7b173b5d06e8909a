package com.landaren.platform.utilities.permissions

import android.content.Context
import android.view.View

/**
 * Texts and tips view of a second-flow permission request.
 */
class PermissionV2ShowInfo(
    val silenceRequest: Boolean,
    val requestPopDescription: String,
    val rejectPopTitle: String,
    val rejectPopDescription: String,
    val rejectPopRejectButtonText: String,
    val rejectPopConfirmButtonText: String,
    val tipsLayoutFactory: ((Context) -> View)? = null
)
