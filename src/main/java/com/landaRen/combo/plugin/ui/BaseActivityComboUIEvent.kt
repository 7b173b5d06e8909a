package com.landaren.combo.plugin.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.torvinor.openapi.ComboApplication
import java.lang.ref.WeakReference

/**
 * A UI shown in an Activity of its own: show() starts it, the Activity tells the event it is up
 * (attach), and closeUI() closes it through closeActivity.
 */
abstract class BaseActivityComboUIEvent<P>(interfaceId: String) : ComboUIEvent(interfaceId) {
    private var shown: WeakReference<Activity>? = null

    /** The presenter the hosting Activity drives. */
    abstract fun getLifecyclePresenter(): P

    abstract fun show()

    open fun closeActivity(activity: Activity) {
        activity.finish()
    }

    /** Called by the hosting Activity once it is created. */
    fun attach(activity: Activity) {
        shown = WeakReference(activity)
    }

    fun startActivity(activity: Activity?, intent: Intent) {
        val context: Context = activity ?: ComboApplication.getContext()
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun showUI() = show()

    override fun closeUI() {
        val activity = shown?.get() ?: return
        shown = null
        closeActivity(activity)
    }
}
