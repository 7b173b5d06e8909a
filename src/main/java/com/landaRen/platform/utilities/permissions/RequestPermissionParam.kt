package com.landaren.platform.utilities.permissions

/**
 * One permission request of XPermissionUtils: compatPermission, when set, is asked for instead of
 * the single permission.
 */
class RequestPermissionParam @JvmOverloads constructor(
    val requestCode: Int,
    val permission: String?,
    val callback: IRequestPermissionResultCallback?,
    val tipsUIParam: TipsUIParam?,
    val gotoSettingUIParam: GotoSettingUIParam?,
    val compatPermission: List<String>? = null
)
