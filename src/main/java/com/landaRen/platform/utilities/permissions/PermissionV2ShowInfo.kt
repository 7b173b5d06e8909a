package com.landaren.platform.utilities.permissions

import android.content.Context
import android.view.View

/**
 * What a V2 request shows: the description above the system prompt (none when silence), and the
 * go-to-settings popup after a "don't ask again". tipsLayoutFactory builds the description view
 * from the description; without it a plain text view shows it.
 */
class PermissionV2ShowInfo(
    val silence: Boolean,
    val requestDesc: String,
    val rejectPopTitle: String,
    val rejectPopDescription: String,
    val rejectPopRejectButtonText: String,
    val rejectPopConfirmButtonText: String,
    val tipsLayoutFactory: ((Context, String) -> View)?
)

/**
 * A pending V2 request, held by XPermissionV2Utils until its permission activity answers.
 */
class PermissionV2Request(
    val permissions: Array<String>,
    val showInfo: PermissionV2ShowInfo,
    val callback: IRequestPermissionV2ResultCallback
)
