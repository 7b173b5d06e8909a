package com.landaren.sora.share.qq.bypass

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.landaren.sora.share.core.FetchFileTask
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager
import java.net.URLConnection

class QQByPassPlatform : Platform {
    private var qqPackageName = ""

    override fun init(context: Context) {
    }

    override fun identity(): String {
        return "18"
    }

    override fun share(activity: Activity, shareType: String, data: ShareData) {
        // Besides checking installation, this sets qqPackageName, which every intent below
        // targets, so it has to run before any share.
        val isInstall = isInstallApp(activity)
        if (!isInstall) {
            ShareManager.dispatchUninstalled()
            return
        }
        when (shareType) {
            "5" -> {
                val imgs = data.images
                if (imgs == null || imgs.isEmpty()) {
                    ShareManager.dispatchShareFailure(-2, "分享参数异常,图片为空")
                    return
                }
                val image = data.images?.getOrNull(0)
                if (image != null) {
                    // The size argument is 5 * 1024 * 1024 = 5,242,880 bytes. A null path is
                    // reported as the same failure as an empty image list.
                    FetchFileTask(activity, arrayListOf(qqPackageName), 5 * 1024 * 1024L) { path ->
                        if (path == null) {
                            ShareManager.dispatchShareFailure(-2, "分享参数异常,图片为空")
                        } else {
                            shareImage(data.content, Uri.parse(path), activity)
                        }
                    }.execute(image)
                } else {
                    ShareManager.dispatchShareFailure(-2, "分享参数异常,图片为空")
                }
            }
            "1" -> {
                shareText(data.content, activity)
            }
            "3" -> {
                if (data.link.isEmpty()) {
                    ShareManager.dispatchShareFailure(-2, "分享参数异常")
                } else {
                    shareText(data.link, activity)
                }
            }
            "2" -> {
                // One image goes the same way as the first of several
                share(activity, "5", data.copy(images = listOfNotNull(data.img)))
            }
            else -> {
                ShareManager.dispatchUnSupport(shareType, "QQ don't support this shareType!")
            }
        }
    }

    // Falls back to TIM and then QQ HD when the regular QQ client is not installed
    private fun isInstallApp(context: Context): Boolean {
        // This stays empty unless one of the three lookups succeeds, so it is the install signal
        // returned below.
        var version = ""
        try {
            val packageInfo = context.packageManager.getPackageInfo("com.tencent.mobileqq", PackageManager.GET_META_DATA)
            version = packageInfo.versionName ?: ""
            qqPackageName = packageInfo.packageName ?: ""
        } catch (e: Throwable) {
            try {
                Log.d("QQByPassPlatform", "获取com.tencent.mobileqq是否安装失败")
                val packageInfo = context.packageManager.getPackageInfo("com.tencent.tim", PackageManager.GET_META_DATA)
                version = packageInfo.versionName ?: ""
                qqPackageName = packageInfo.packageName ?: ""
            } catch (e: Throwable) {
                try {
                    Log.d("QQByPassPlatform", "获取com.tencent.tim是否安装失败")
                    val packageInfo = context.packageManager.getPackageInfo("com.tencent.minihd.qq", PackageManager.GET_META_DATA)
                    version = packageInfo.versionName ?: ""
                    qqPackageName = packageInfo.packageName ?: ""
                } catch (e: Throwable) {
                    Log.d("QQByPassPlatform", "获取com.tencent.minihd.qq是否安装失败")
                }
            }
        }
        // Installed means a non-empty versionName was read. A package that is found but reports no
        // versionName counts as not installed, although qqPackageName was still set.
        return TextUtils.isEmpty(version).not()
    }

    private fun shareText(content: String, mActivity: Activity) {
        val intent = Intent()
        intent.putExtra(Intent.EXTRA_TEXT, content)
        intent.putExtra("Kdescription", content)
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        // CLEAR_TASK only takes effect together with NEW_TASK, so the target's task is cleared
        // before the share screen opens.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.setClassName(qqPackageName, "com.tencent.mobileqq.activity.JumpActivity")

        try {
            mActivity.startActivity(intent)
            // Success is reported as soon as the activity starts, not when the QQ client finishes
            // sending.
            ShareManager.dispatchShareSuccess()
        } catch (e: ActivityNotFoundException) {
            ShareManager.dispatchUninstalled()
        }
    }

    /**
     * Relies on qqPackageName having been set by isInstallApp. Called any other way, the class
     * name targets an empty package.
     */
    internal fun shareImage(content: String, imageUri: Uri, mActivity: Activity) {
        val intent = Intent()
        intent.putExtra(Intent.EXTRA_TEXT, content)
        intent.putExtra("Kdescription", content)
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, imageUri)
        val fileNameMap = URLConnection.getFileNameMap()
        val contentTypeFor = fileNameMap.getContentTypeFor(imageUri.toString())
        intent.type = if (contentTypeFor.isNullOrEmpty()) "image/*" else contentTypeFor
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.setClassName(qqPackageName, "com.tencent.mobileqq.activity.JumpActivity")

        try {
            mActivity.startActivity(intent)
            ShareManager.dispatchShareSuccess()
        } catch (e: ActivityNotFoundException) {
            ShareManager.dispatchUninstalled()
        }
    }

}
