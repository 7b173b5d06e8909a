/*
 * Shows a message through the toast handler the host set on PorteCustomUIHelper, doing nothing
 * when no application context exists, the text is empty, or no handler is set.
 */
package com.landaren.platform.account.sdk.utils

import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper

object ToastUtils {

    /**
     * Delegates to the toast handler set on [com.landaren.platform.account.sdk.ui.PorteCustomUIHelper]
     */
    fun show(text: String) {
        val context = PorteInfo.applicationContext ?: return
        if (text.isEmpty()) return

        val handler = PorteCustomUIHelper.toastHandler
        if (handler != null) {
            handler.invoke(context, text)
        }
    }

}
