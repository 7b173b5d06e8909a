package com.landaren.platform.utilities.permissions

/**
 * Texts of the dialog that leads to the app's settings after a "don't ask again" refusal.
 */
class GotoSettingUIParam(
    val titleText: String?,
    val tipsText: String?,
    val cancelButtonText: String?,
    val confirmButtonText: String?
)
