/*
 * Reports when the app package was first installed, in whole seconds, keeping the first result in
 * memory for later calls.
 */
package com.torvinor.framework.utils

import android.content.Context
import android.content.pm.PackageInfo

object InstallTimeUtils {
    private const val MILLIS_PER_SECOND: Long = 1000
    private var installTimeSeconds: Long? = null

    fun getInstallTime(context: Context): Long {
        // The first result is cached, including the 0 left by a failed lookup, so later calls
        // never query the package manager again.
        if (null != installTimeSeconds) {
            return installTimeSeconds!!
        }
        var installTime: Long = 0
        try {
            val packageInfo: PackageInfo =
                context.packageManager.getPackageInfo(context.packageName, 0)
            // firstInstallTime is in milliseconds and integer division drops the remainder, so
            // 1700000123456 ms becomes 1700000123.
            installTime = packageInfo.firstInstallTime / MILLIS_PER_SECOND
        } catch (e: Exception) {
            ComboLog.w(e)
        }
        installTimeSeconds = installTime
        return installTime
    }

    fun getInstallTimeString(context: Context): String? {
        val installTime: Long = getInstallTime(context)
        // The 0 from a failed lookup becomes null.
        return if (installTime > 0) installTime.toString() else null
    }
}
