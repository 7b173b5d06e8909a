/*
 * Resolves a ShareData's single img to a file url in the background. On the main thread it then
 * passes the url to the subclass's onObtainFileUrl, or reports failure -2 when no url came back.
 */
package com.landaren.sora.share.qq

import android.app.Activity
import com.landaren.sora.share.core.ImageEntity
import com.landaren.sora.share.core.RxTask
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager

abstract class BaseShareImageTask(private val context: Activity) : RxTask<ShareData, String>() {

    override fun doInBackground(input: ShareData?): String? {
        // A null input and a null img both give null, which leads to the failure.
        input ?: return null
        return input.img?.getFileUrl(context, false, arrayListOf(), 5242880)
    }

    override fun doInMainThread(result: String?) {
        result?.let {
            onObtainFileUrl(it)
        } ?: ShareManager.dispatchShareFailure(-2, "获取图片本地路径失败")
    }

    abstract fun onObtainFileUrl(url: String)
}
