package com.landaRen.sdk.platform.common.utils

import com.landaRen.support.utils.LogUtils
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.support.ToastUtils
import com.torvinor.openapi.ComboApplication

/** The MDK screens' texts (from the SDK's language file) and their toasts. */
object MDKTools {
    @JvmStatic
    fun getString(key: String): String = MultiLangManager.getString(key)

    /** A toast while a game Activity is up, else a log line. */
    @JvmStatic
    fun toastOrLog(msg: String) {
        if (ComboApplication.getCurrentActivity() != null) ToastUtils.show(msg) else LogUtils.i(msg)
    }
}
