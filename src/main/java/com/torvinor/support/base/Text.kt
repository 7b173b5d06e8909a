package com.torvinor.support.base

/** The SDK's text sizes in design px (ScreenUtils.getDesignPx scales them to the screen). */
object Text {
    const val SIZE_24 = 24
    const val SIZE_28 = 28
    const val SIZE_32 = 32
}
