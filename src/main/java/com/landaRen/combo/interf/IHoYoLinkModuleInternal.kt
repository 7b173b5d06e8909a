package com.landaren.combo.interf

import android.app.Activity

/**
 * The back-to-app module: a floating button over the game that jumps back to the app that opened it.
 */
interface IHoYoLinkModuleInternal {
    fun showBackButton(activity: Activity, buttonText: String, backUri: String, textColor: String?, bgColor: String?)

    fun cancelBackButton()
}
