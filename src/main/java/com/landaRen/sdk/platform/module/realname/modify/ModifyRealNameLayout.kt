/*
 * Builds the real-name form in code: a top bar with a back button, a title and a close button,
 * then the name and ID number fields and a verify button. Each button forwards to the
 * ActionListener given to setActionListener, and verify passes the two fields' current text as
 * typed.
 */
package com.landaRen.sdk.platform.module.realname.modify

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.landaRen.sdk.platform.SdkActivity
import com.landaRen.sdk.platform.common.utils.MDKTools
import com.landaRen.support.utils.ScreenUtils

/** The real-name form: name and ID number, with back, close and verify. */
class ModifyRealNameLayout(sdkActivity: SdkActivity) : LinearLayout(sdkActivity) {
    interface ActionListener {
        fun onBack()
        fun onClose()
        fun onVerify(name: String, number: String)
    }

    /**
     * Null until setActionListener is called; each click handler calls it through a safe call, so
     * clicks before then do nothing.
     */
    private var listener: ActionListener? = null

    init {
        orientation = VERTICAL
        val pad = ScreenUtils.getDesignPx(sdkActivity, 32f)
        setPadding(pad, pad, pad, pad)
        val bar = LinearLayout(sdkActivity)
        bar.addView(Button(sdkActivity).apply { text = MDKTools.getString("back"); setOnClickListener { listener?.onBack() } })
        // Width 0 with weight 1 makes the title fill the bar's width left between the two buttons;
        // -2 is wrap content for the height.
        bar.addView(TextView(sdkActivity).apply { text = MDKTools.getString("realname_title") }, LayoutParams(0, -2, 1f))
        bar.addView(Button(sdkActivity).apply { text = MDKTools.getString("close"); setOnClickListener { listener?.onClose() } })
        addView(bar)
        val name = EditText(sdkActivity).apply { hint = MDKTools.getString("realname_name_hint") }
        val number = EditText(sdkActivity).apply { hint = MDKTools.getString("realname_number_hint") }
        addView(name)
        addView(number)
        addView(Button(sdkActivity).apply {
            text = MDKTools.getString("realname_verify")
            setOnClickListener { listener?.onVerify(name.text.toString(), number.text.toString()) }
        })
    }

    fun setActionListener(listener: ActionListener) {
        this.listener = listener
    }
}
