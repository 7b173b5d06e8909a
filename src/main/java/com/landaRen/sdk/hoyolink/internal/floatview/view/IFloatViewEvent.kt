package com.landaren.sdk.hoyolink.internal.floatview.view

/** What the user does to the floating back button. */
interface IFloatViewEvent {
    fun onTouchDown()

    fun onTouchUp()

    fun onSingleTap()

    /** The button was swiped off the screen's edge. */
    fun onScrollHide()
}
