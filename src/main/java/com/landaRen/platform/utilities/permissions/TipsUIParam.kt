package com.landaren.platform.utilities.permissions

/**
 * Texts of the dialog shown before the system request; without texts no dialog is shown.
 */
class TipsUIParam(
    val tipsText: String? = null,
    val confirmButtonText: String? = null
) {
    var needShowTipDialog: Boolean? = tipsText != null
    var titleText: String? = null
    var cancelButtonText: String? = null
}
