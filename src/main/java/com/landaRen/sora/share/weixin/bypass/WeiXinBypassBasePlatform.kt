/*
 * Shares text and at most one image by launching an activity of the PACKAGE_WECHAT app through an
 * explicit ACTION_SEND intent. share first checks that the package is installed. It then either
 * sends the text alone, or hands the first image to FetchFileTask, whose callback calls
 * shareIntent with the returned path or with null. shareIntent picks the target activity from
 * identity(), so a subclass that overrides identity() changes which screen opens. Outcomes go to
 * ShareManager.
 */
package com.landaren.sora.share.weixin.bypass

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LifecycleObserver
import com.landaren.sora.share.core.FetchFileTask
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager
import java.net.URLConnection

open class WeiXinBypassBasePlatform : Platform, LifecycleObserver {

    override fun init(context: Context) {
    }

    override fun share(activity: Activity, shareType: String, data: ShareData) {
        if (!this.isInstallApp(activity)) {
            ShareManager.dispatchUninstalled()
            return
        }

        // An empty list, or a null first entry, falls back to a text-only share; only the first
        // image is ever used.
        if (data.images.isNullOrEmpty() || data.images?.get(0) == null) {
            this.shareIntent(data.content, null, activity)
            return
        }

        // A non-null path from the task is parsed as a Uri, and a null path still shares the text
        // alone rather than failing.
        val task = FetchFileTask(activity, arrayListOf(PACKAGE_WECHAT), 1024 * 1024 * 10, action = { path ->
            path?.let {
                this.shareIntent(data.content, Uri.parse(path), activity)
            }
                    ?: this.shareIntent(data.content, null, activity)
        })
        // The !! is reached only after the check above has shown a non-null first image.
        task.execute(data.images!![0])
    }

    /**
     * Only NameNotFoundException counts as "not installed"; any other exception from the lookup
     * propagates to the caller.
     */
    private fun isInstallApp(context: Context): Boolean {
        try {
            context.packageManager.getPackageInfo(PACKAGE_WECHAT, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("WeiXinBasePlatform", "获取微信是否安装失败")
            return false
        }
        return true
    }

    /**
     * 微信分享
     *
     * @param shareText  分享的文本
     * @param shareImage 分享的图片
     */
    open fun shareIntent(shareText: String, shareImage: Uri?, context: Context) {
        val intent = Intent()
        val cmp = ComponentName(PACKAGE_WECHAT,
                if (this.identity() == "16") FRIEND_UI else TIME_LINE_UI
        )
        intent.component = cmp
        intent.action = Intent.ACTION_SEND
        intent.putExtra("Kdescription", shareText)
        intent.putExtra(Intent.EXTRA_TEXT, shareText)
        if (shareImage != null) {
            // The MIME type is guessed from the file name in the Uri string, so a name ending in
            // .jpg gives image/jpeg and an unknown extension gives null.
            intent.type = URLConnection.getFileNameMap().getContentTypeFor(shareImage.toString())
            intent.putExtra(Intent.EXTRA_STREAM, shareImage)
        } else {
            intent.type = "text/plain"
        }
        // NEW_TASK lets a context that is not an Activity start the target, since this open method
        // accepts any Context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        try {
            context.startActivity(intent)
            // Success is reported as soon as the activity starts; nothing the target app does
            // afterwards is observed.
            ShareManager.dispatchShareSuccess()
        } catch (e: ActivityNotFoundException) {
            // A missing target activity is reported the same way as a missing app, even when the
            // package lookup succeeded.
            ShareManager.dispatchUninstalled()
        }

    }

    override fun identity(): String = "16"

    companion object {

        const val PACKAGE_WECHAT = "com.tencent.mm"
        const val FRIEND_UI = "com.tencent.mm.ui.tools.ShareImgUI"
        const val TIME_LINE_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI"
    }
}
