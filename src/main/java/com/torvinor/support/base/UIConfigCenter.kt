package com.torvinor.support.base

import android.graphics.Color

/** The SDK's UI look: its text colours and which button images stretch as half-circle caps. */
object UIConfigCenter {
    object Colors {
        val TITLE_TEXT = Color.parseColor("#222222")
        val SUBTITLE_TEXT = Color.parseColor("#666666")
        val BTN_TEXT_PRIMARY = Color.parseColor("#FFFFFF")
        val BTN_TEXT_SECONDARY = Color.parseColor("#333333")
        val TEXT_INTERACT_PRESS = Color.parseColor("#2F6FD0")
        val LIST_STROKE = Color.parseColor("#E0E0E0")
    }

    /** Image names (no folder, no ".png") whose ends are half circles of the button's height. */
    val halfCircleImages: Set<String> = setOf("m_btn_secondary_default", "m_btn_secondary_pressed")
}
