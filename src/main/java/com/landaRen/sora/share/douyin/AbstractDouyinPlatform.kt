package com.landaren.sora.share.douyin

import android.app.Activity
import android.content.pm.PackageManager
import com.landaren.sora.share.core.Platform

/**
 * A Douyin SDK platform: the share needs the Douyin app or its lite version.
 */
abstract class AbstractDouyinPlatform : Platform {

    fun isAppInstalled(activity: Activity): Boolean = PACKAGES.any {
        try {
            activity.packageManager.getPackageInfo(it, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    companion object {
        val PACKAGES = listOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite")
    }
}
