package com.torvinor.module.platform

import android.app.Activity
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.module.platform.data.SDKData

/** A token the server no longer takes: the user is logged out and told, then action runs. */
object TokenInvalidAction {
    fun invoke(activity: Activity?, msg: String?, action: (() -> Unit)?) {
        SDKData.getInstance().userData = null
        ReplaceableUIManager.showToast(msg ?: "", "negative")
        CallbackManager.callback("login_logout", 0, msg ?: "token invalid")
        action?.invoke()
    }
}
