/*
 * Builds the two AlertDialogs behind PorteCustomUIHelper's default handlers; each button press
 * becomes one onAction flag on the listener.
 */
package com.landaren.platform.account.sdk.ui

import android.app.Activity
import android.app.AlertDialog

/** The SDK's plain dialogs for the login flows' questions. */
object PorteDialogs {
    fun confirm(
        activity: Activity,
        title: String,
        message: String,
        cancelText: String,
        confirmText: String,
        listener: IPorteDialogEventListener
    ) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton(cancelText) { _, _ -> listener.onAction(IPorteDialogEventListener.CANCEL) }
            .setPositiveButton(confirmText) { _, _ -> listener.onAction(IPorteDialogEventListener.CONFIRM) }
            .show()
    }

    /** Two options and a close button (flag 1 first, 2 second, 0 closed). */
    fun select(activity: Activity, title: String, message: String, first: String, second: String, listener: IPorteDialogEventListener) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setNeutralButton("关闭") { _, _ -> listener.onAction(0) }
            .setNegativeButton(first) { _, _ -> listener.onAction(1) }
            .setPositiveButton(second) { _, _ -> listener.onAction(2) }
            .show()
    }
}
