/*
 * Shares a web page link to Kuaishou through the Kwai open SDK, for share type "3" only. init
 * caches the API object from KuaishouShareManager, and share refuses with code -3 until that has
 * happened. A share needs a title, content, link and image: FetchFileTask resolves the image to a
 * local file, which is decoded and re-encoded as PNG thumbnail bytes, and only then is the request
 * sent and the start event dispatched.
 */
package com.landaren.sora.share.kuaishou

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.kwai.opensdk.sdk.model.socialshare.KwaiMediaMessage
import com.kwai.opensdk.sdk.model.socialshare.KwaiWebpageObject
import com.kwai.opensdk.sdk.model.socialshare.ShareMessage
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI
import com.landaren.sora.share.core.FetchFileTask
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager
import java.io.ByteArrayOutputStream

class KuaishouIMPlatform : Platform {
    var mKuaiOpenAPI: IKwaiOpenAPI? = null

    override fun identity(): String {
        return "28"
    }

    override fun init(context: Context) {
        // The null check keeps the first API instance across repeated init calls.
        if (mKuaiOpenAPI == null) {
            mKuaiOpenAPI = KuaishouShareManager.getKuaiOpenAPI(context)
        }
    }

    override fun share(activity: Activity, shareType: String, data: ShareData) {
        if (mKuaiOpenAPI == null) {
            ShareManager.dispatchShareFailure(-3, "init first")
            return
        }

        if (shareType == "3") {
            if (data.title.isEmpty() || data.content.isEmpty() || data.link.isEmpty()) {
                ShareManager.dispatchShareFailure(-2, "分享参数异常")
                return
            }

            val req = ShareMessage.Req()
            req.sessionId = mKuaiOpenAPI?.openAPISessionId
            req.transaction = "sharemessage"
            req.platformArray = arrayOf("kwai_app", "nebula_app")
            req.message = KwaiMediaMessage()
            req.message.mediaObject = KwaiWebpageObject()
            (req.message.mediaObject as KwaiWebpageObject).webpageUrl = data.link
            req.message.title = data.title
            req.message.description = data.content
            data.img?.let {
                // Local callback for FetchFileTask; it captures req and activity, so the request
                // built above is finished and sent here. Sending happens only for a non-empty path
                // that decodes to a bitmap; every other result ends in a -2 failure instead.
                fun onComplete(result: String?) {
                    if (result.isNullOrEmpty()) {
                        ShareManager.dispatchShareFailure(-2, "get image uri failed")
                    } else {
                        val bitmap = BitmapFactory.decodeFile(result)
                        if (bitmap == null) {
                            ShareManager.dispatchShareFailure(-2, "decode image failed")
                            return
                        }
                        val output = ByteArrayOutputStream()
                        // PNG is lossless, so the quality argument 100 does not change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                        req.message.thumbData = output.toByteArray()
                        mKuaiOpenAPI?.sendReq(req, activity)
                        ShareManager.dispatchShareStart()
                    }
                }

                // The package list is passed along with the source image, and the path that comes
                // back drives onComplete.
                FetchFileTask(
                    activity,
                    arrayListOf("com.smile.gifmaker", "com.kuaishou.nebula"),
                    isGif = false,
                    action = ::onComplete
                ).execute(it)

            } ?: kotlin.run {
                ShareManager.dispatchShareFailure(-2, "image is null")
            }
        } else {
            ShareManager.dispatchUnSupport(shareType, "Kuaishou IM don't support this shareType!")
        }
    }
}
