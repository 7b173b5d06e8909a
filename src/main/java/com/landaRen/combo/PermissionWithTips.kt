/*
 * Wraps XPermissionUtils so that callers supply only the two tip texts. requestPermission turns a
 * NewRequestPermissionParam into the utility's RequestPermissionParam and adds button labels
 * looked up through MultiLangManager. checkSelfPermission passes straight through to
 * XPermissionUtils.
 */
package com.landaren.combo

import android.app.Activity
import com.landaren.combo.language.MultiLangManager
import com.landaren.platform.utilities.permissions.GotoSettingUIParam
import com.landaren.platform.utilities.permissions.IRequestPermissionResultCallback
import com.landaren.platform.utilities.permissions.RequestPermissionParam
import com.landaren.platform.utilities.permissions.TipsUIParam
import com.landaren.platform.utilities.permissions.XPermissionUtils

/**
 * A permission request with a tips dialog before the system prompt and a go-to-settings dialog
 * after a "don't ask again", through XPermissionUtils; the buttons carry the SDK's texts.
 */
object PermissionWithTips {
    class NewTipsUIParam(val tipsText: String)

    class NewGotoSettingUIParam(val tipsText: String)

    /**
     * requestCode, permission and callback are handed on unchanged; only the two tip texts get
     * labels added around them.
     */
    class NewRequestPermissionParam(
        val requestCode: Int,
        val permission: String,
        val callback: IRequestPermissionResultCallback,
        val tipsUIParam: NewTipsUIParam,
        val gotoSettingUIParam: NewGotoSettingUIParam
    )

    fun checkSelfPermission(activity: Activity?, permission: String): Boolean =
        XPermissionUtils.checkSelfPermission(activity, permission)

    fun requestPermission(activity: Activity?, param: NewRequestPermissionParam) {
        /**
         * The labels are looked up again on each call. The first GotoSettingUIParam argument is an
         * empty string. The caller's text goes second, followed by the cancel and confirm labels.
         */
        XPermissionUtils.requestPermission(
            activity, RequestPermissionParam(
                param.requestCode,
                param.permission,
                param.callback,
                TipsUIParam(param.tipsUIParam.tipsText, MultiLangManager.getString("tips_button_confirm")),
                GotoSettingUIParam(
                    "",
                    param.gotoSettingUIParam.tipsText,
                    MultiLangManager.getString("permission_go_setting_cancel"),
                    MultiLangManager.getString("permission_go_setting_confirm")
                )
            )
        )
    }
}
