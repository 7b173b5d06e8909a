package com.torvinor.module.platform.http

import android.app.ProgressDialog
import com.torvinor.openapi.ComboApplication

/** A SimpleSubscriber that shows a progress dialog over the front activity until the request ends. */
abstract class ProgressSubscriber<T> : SimpleSubscriber<T>() {
    private var dialog: ProgressDialog? = null

    open fun getNoticeText(): String = ""

    override fun onStart() {
        super.onStart()
        val activity = ComboApplication.getCurrentActivity() ?: return
        dialog = ProgressDialog(activity).apply {
            setMessage(getNoticeText())
            setCancelable(false)
            show()
        }
    }

    override fun onCompleted() {
        super.onCompleted()
        dismissDialog()
    }

    fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }
}
