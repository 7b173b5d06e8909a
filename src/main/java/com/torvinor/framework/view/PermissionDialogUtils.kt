package com.torvinor.framework.view

import android.app.Activity
import android.app.AlertDialog

/**
 * The SDK's permission dialogs: a notice with a cancel and a confirm button (an empty text hides
 * its button). Without an activity nothing can show, so the request is cancelled.
 */
object PermissionDialogUtils {
    fun showTwoButtonDialog(
        activity: Activity?,
        notice: String,
        cancelText: String,
        confirmText: String,
        confirmAction: () -> Unit,
        cancelAction: () -> Unit
    ) {
        if (activity == null) return cancelAction()
        AlertDialog.Builder(activity)
            .setMessage(notice)
            .setNegativeButton(cancelText) { _, _ -> cancelAction() }
            .setPositiveButton(confirmText) { _, _ -> confirmAction() }
            .setCancelable(false)
            .show()
    }
}
