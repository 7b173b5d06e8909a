/*
 * A horizontal account row, 88 design px high, with 24 px side padding and the same 28-size text
 * in all three views. The name takes the width left over after the notice and the delete label.
 */
package com.landaRen.sdk.platform.common.view

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.landaRen.sdk.platform.common.utils.MDKTools
import com.landaRen.support.utils.ScreenUtils
import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter

/** One account row: its name and login notice, and a delete button on the right. */
class SelectView(context: Context) : LinearLayout(context) {
    private val name = TextView(context)
    private val notice = TextView(context)
    private val delete = TextView(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        val pad = ScreenUtils.getDesignPx(context, 24f)
        setPadding(pad, 0, pad, 0)
        // Sets its own MATCH_PARENT layout params, which a parent's addView params replace.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.getDesignPx(context, 88f))
        listOf(name, notice, delete).forEach {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.getDesignPx(context, Text.SIZE_28).toFloat())
        }
        name.setTextColor(UIConfigCenter.Colors.TITLE_TEXT)
        notice.setTextColor(UIConfigCenter.Colors.SUBTITLE_TEXT)
        delete.setTextColor(UIConfigCenter.Colors.TEXT_INTERACT_PRESS)
        delete.text = MDKTools.getString("delete")
        // Width 0 with weight 1 gives the name whatever space notice and delete leave, so a long
        // name cannot push them off the row.
        addView(name, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(notice)
        addView(delete)
    }

    fun setContent(showName: String?, loginNotice: String?, icon: String?) {
        name.text = showName
        notice.text = loginNotice
    }

    fun setRightClickListener(listener: () -> Unit) {
        // Only the delete label is clickable; a tap on the row itself does nothing here.
        delete.setOnClickListener { listener() }
    }
}
