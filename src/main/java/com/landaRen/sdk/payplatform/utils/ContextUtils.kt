package com.landaren.sdk.payplatform.utils

import android.content.Context
import com.torvinor.openapi.ComboApplication

/** The context the pay platform works in: the front activity, else the application. */
object ContextUtils {
    @get:JvmName("contextValue")
    val context: Context?
        get() = ComboApplication.getCurrentActivity() ?: runCatching { ComboApplication.getContext() }.getOrNull()

    fun getContext(): Context? = context
}
