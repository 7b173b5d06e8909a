package com.landaren.platform.utilities.permissions

/**
 * One request of XPermissionUtils.requestPermission: the permission (or the compat list that
 * replaces it), the tips shown before the system asks and the go-to-settings dialog after a
 * "don't ask again".
 */
class RequestPermissionParam @JvmOverloads constructor(
    val requestCode: Int,
    val permission: String?,
    val callback: IRequestPermissionResultCallback?,
    val tipsUIParam: TipsUIParam?,
    val gotoSettingUIParam: GotoSettingUIParam?,
    val compatPermission: List<String>? = null
)

/**
 * The tips dialog shown before the system request; needShowTipDialog null counts as true. Without
 * tips text (HeadsetBluetoothHandler's TipsUIParam()) no dialog is shown.
 */
class TipsUIParam @JvmOverloads constructor(
    val tipsText: String? = null,
    val confirmButtonText: String? = null,
    val titleText: String? = null,
    val cancelButtonText: String? = null,
    val needShowTipDialog: Boolean? = tipsText != null
)

/**
 * The dialog that leads to the app's settings once a permission may no longer be asked.
 */
class GotoSettingUIParam(
    val titleText: String?,
    val tipsText: String?,
    val cancelButtonText: String?,
    val confirmButtonText: String?
)
