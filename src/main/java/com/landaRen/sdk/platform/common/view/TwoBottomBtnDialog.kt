/*
 * A dialog with the question text centred above a row of two buttons of equal width. Each button
 * reports its own fixed code to action.
 */
package com.landaRen.sdk.platform.common.view

import android.app.Dialog
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.landaRen.sdk.platform.SdkActivity
import com.landaRen.sdk.platform.common.utils.MDKTools
import com.landaRen.support.utils.ScreenUtils

/**
 * A question with two buttons: the left answers 2, the right 1; either closes it. By default it
 * asks whether to delete the account (right: delete).
 */
class TwoBottomBtnDialog(
    sdkActivity: SdkActivity,
    private val action: (Int) -> Unit,
    content: String,
    leftText: String,
    rightText: String
) : Dialog(sdkActivity) {

    /**
     * Fills the question and both labels from the language file through MDKTools.
     */
    constructor(sdkActivity: SdkActivity, action: (Int) -> Unit) : this(sdkActivity, action,
        MDKTools.getString("delete_account_notice"), MDKTools.getString("cancel"), MDKTools.getString("delete"))

    init {
        val pad = ScreenUtils.getDesignPx(sdkActivity, 32f)
        val root = LinearLayout(sdkActivity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(TextView(sdkActivity).apply { text = content; gravity = Gravity.CENTER })
        val buttons = LinearLayout(sdkActivity)
        // -2 is WRAP_CONTENT; width 0 with equal weights splits the row in half between the two
        // buttons.
        buttons.addView(button(sdkActivity, leftText, 2), LinearLayout.LayoutParams(0, -2, 1f))
        buttons.addView(button(sdkActivity, rightText, 1), LinearLayout.LayoutParams(0, -2, 1f))
        root.addView(buttons)
        setContentView(root)
    }

    private fun button(sdkActivity: SdkActivity, label: String, result: Int) = Button(sdkActivity).apply {
        text = label
        setOnClickListener {
            // The dialog closes before action runs, so it is already gone when the action opens
            // another screen.
            dismiss()
            action(result)
        }
    }
}
