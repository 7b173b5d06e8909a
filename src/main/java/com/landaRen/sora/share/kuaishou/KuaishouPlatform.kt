/*
 * Shares one or more images to the Kuaishou apps through the Kwai open SDK. init must run before
 * share, which otherwise fails with -3. share gathers images by share type and builds a
 * multi-picture or single-picture edit request depending on how many there are. It resolves the
 * images to uris on a background task and sends the request from that task's callback. Missing
 * images or uris fail with -2, and a client without multi-picture support fails with -5.
 */
package com.landaren.sora.share.kuaishou

import android.app.Activity
import android.content.Context
import com.kwai.opensdk.sdk.model.postshare.MultiPictureEdit
import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo
import com.kwai.opensdk.sdk.model.postshare.SinglePictureEdit
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI
import com.landaren.sora.share.core.FetchFileTask
import com.landaren.sora.share.core.ImageEntity
import com.landaren.sora.share.core.MultiImagesTask
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager

class KuaishouPlatform : Platform {

    /**
     * Null until init runs; later init calls keep the first handle instead of fetching a new one.
     */
    private var mKuaiOpenAPI: IKwaiOpenAPI? = null

    override fun identity(): String {
        return "27"
    }

    override fun init(context: Context) {
        mKuaiOpenAPI = mKuaiOpenAPI ?: KuaishouShareManager.getKuaiOpenAPI(context)
    }

    override fun share(activity: Activity, shareType: String, data: ShareData) {
        val kuaiOpenAPI = mKuaiOpenAPI
        if (kuaiOpenAPI == null) {
            ShareManager.dispatchShareFailure(-3, "init first")
            return
        }

        val images = arrayListOf<ImageEntity>()
        // Type "2" takes the single img and "5" takes the images list. A null value leaves the
        // list empty, which ends in the "image is null" failure below.
        when (shareType) {
            "2" ->
                data.img?.let { images.add(it) }
            "5" ->
                data.images?.let { images.addAll(it) }
            else -> return ShareManager.dispatchUnSupport(shareType, "Kuaishou Publish don't support this shareType!")
        }

        if (images.size > 1) {
            val shareReq = MultiPictureEdit.Req()
            shareReq.sessionId = kuaiOpenAPI.openAPISessionId
            shareReq.transaction = "MultiPictureEdit"
            shareReq.setPlatformArray(arrayOf("kwai_app", "nebula_app"))

            shareReq.mediaInfo = PostShareMediaInfo()
            // Resolve every image to a uri readable by the Kuaishou apps
            MultiImagesTask({
                it.getFileUrl(activity, true, arrayListOf("com.smile.gifmaker", "com.kuaishou.nebula"))
            }, {
                // Null or empty uris are dropped, and the request goes out if at least one
                // survives. For example, 3 images with 1 failing send 2 uris.
                if (!it.isNullOrEmpty() && it.any { uri -> !uri.isNullOrEmpty() }) {
                    shareReq.mediaInfo.mMultiMediaAssets = it.filter { uri -> !uri.isNullOrEmpty() }
                    // Only this multi-picture path checks the installed client for support before
                    // sending.
                    if (kuaiOpenAPI.isAppSupportEditMultiPicture(activity, shareReq)) {
                        kuaiOpenAPI.sendReq(shareReq, activity)
                        // Start is reported only after sendReq has handed the request to the SDK.
                        ShareManager.dispatchShareStart()
                    } else {
                        ShareManager.dispatchShareFailure(-5, "kuaishou not support multi picture, please update")
                    }

                } else {
                    ShareManager.dispatchShareFailure(-2, "get image uri failed")
                }
            }).execute(images)

        } else if (images.size == 1) {
            val shareReq = SinglePictureEdit.Req()
            shareReq.sessionId = kuaiOpenAPI.openAPISessionId
            shareReq.transaction = "SinglePictureEdit"
            shareReq.setPlatformArray(arrayOf("kwai_app", "nebula_app"))

            shareReq.mediaInfo = PostShareMediaInfo()
            // Resolve the image to a uri readable by the Kuaishou apps
            FetchFileTask(activity, arrayListOf("com.smile.gifmaker", "com.kuaishou.nebula"), isContentUri = true) {
                if (!it.isNullOrEmpty()) {
                    val uri = arrayListOf(it)
                    shareReq.mediaInfo.mMultiMediaAssets = uri
                    kuaiOpenAPI.sendReq(shareReq, activity)
                    ShareManager.dispatchShareStart()
                } else {
                    ShareManager.dispatchShareFailure(-2, "get image uri failed")
                }
            }.execute(images[0])

        } else {
            ShareManager.dispatchShareFailure(-2, "image is null")
        }

    }
}
