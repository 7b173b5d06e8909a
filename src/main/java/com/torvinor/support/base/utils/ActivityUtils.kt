/*
 * Finds the app's launcher activity class from the package manager's launch intent for its own
 * package. It returns null for a null context, for a missing launch intent, or when the lookup
 * throws.
 */
package com.torvinor.support.base.utils

import android.content.Context

import com.landaRen.support.utils.LogUtils

object ActivityUtils {

    fun getLauncherActivity(context: Context?): Class<*>? {
        if (context == null) return null
        try {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val testName: String? = intent?.component?.className
            testName ?: return null
            // A class name that cannot be loaded throws, and the catch below logs it and returns
            // null.
            return Class.forName(testName)
        } catch (e: Exception) {
            LogUtils.w("getLauncherActivity error ,e:" + e.message)
            return null
        }
    }
}
