/*
 * Publishes images to Douyin through the SDK's general Share request, as opposed to the contact
 * share in DouyinIMPlatform. init reads the client key from meta-data, and share refuses to run
 * until that succeeds. It then checks that the app is installed. Type "2" resolves one image, and
 * type "5" resolves many while dropping any that failed. Both hand the paths to shareImages
 * together with data.content, which becomes the hashtag list.
 */
package com.landaren.sora.share.douyin

import android.app.Activity
import android.content.Context
import android.util.Log
import com.bytedance.sdk.open.aweme.base.ImageObject
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.landaren.sora.share.core.FetchFileTask
import com.landaren.sora.share.core.ImageEntity
import com.landaren.sora.share.core.MultiImagesTask
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager
import com.landaren.sora.share.core.Utils

class DouyinPlatform : AbstractDouyinPlatform(){
    /**
     * Set only by a successful init; share fails with -3 while it is false.
     */
    var hasInit = false
    override fun init(context: Context) {
        val clientKey = Utils.getMetaDataString(context, "DouyinClientKey")
        if (!clientKey.isNullOrEmpty()) {
            hasInit = true
            DouYinOpenApiFactory.init(DouYinOpenConfig(clientKey))
        } else {
            Log.d("DouyinPlatform", "Please check manifest! Make sure you set the douyin clientKey!")
        }
    }

    override fun share(activity: Activity, shareType: String, data: ShareData) {
        if (!hasInit) {
            ShareManager.dispatchShareFailure(-3, "call init first")
            return
        }
        // Unlike the IM platform, there is no check that the installed app supports this kind of
        // share.
        if (!isAppInstalled(activity)) {
            ShareManager.dispatchUninstalled()
            return
        }
        when (shareType) {
            "2" -> {
                if (data.img != null) {
                    FetchFileTask(
                        activity,
                        arrayListOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"),
                        0L,
                        false,
                        true
                    ) {
                        if (!it.isNullOrEmpty()) {
                            // data.content is passed as the tags string, not as caption text.
                            shareImages(listOf(it), activity,data.content)
                        } else {
                            ShareManager.dispatchShareFailure(-2, "get image uri failed")
                        }
                    }.execute(data.img)
                } else {
                    ShareManager.dispatchShareFailure(-2, "image is null")
                }
            }
            "5" -> {
                if (data.images != null) {
                    // Each ImageEntity is mapped to a file URL via getFileUrl with the same
                    // package list as the single-image path.
                    MultiImagesTask(
                        { img: ImageEntity ->
                          return@MultiImagesTask  img.getFileUrl(
                                activity,true, arrayListOf(
                                    "com.ss.android.ugc.aweme",
                                    "com.ss.android.ugc.aweme.lite"
                                )
                            )
                        }
                    ){
                        if (!it.isNullOrEmpty() && it.any { uri -> uri != null }) {
                            // Entries whose file URL couldn't be resolved are dropped. A result
                            // with none resolved is reported as failure.
                            shareImages(it.filterNotNull(), activity,data.content)
                        } else {
                            ShareManager.dispatchShareFailure(-2, "get image uri failed")
                        }
                    }.execute(data.images)
                } else {
                    ShareManager.dispatchShareFailure(-2, "image is null")
                }
            }
            else -> {
                ShareManager.dispatchUnSupport(shareType,"douyin don't support this shareType!")
            }
        }
    }

    /**
     * Builds an ImageObject from the paths, wraps it in MediaContent and sends a Share.Request
     * with hashtags taken from tags.
     */
    internal fun shareImages(imageUris: List<String>, activity: Activity,tags:String) {
        val douyinApi = DouYinOpenApiFactory.create(activity)
        val imageList = ArrayList<String>()
        imageList.addAll(imageUris)
        val imageObject = ImageObject()
        imageObject.mImagePaths = imageList
        val mediaContent = MediaContent()
        mediaContent.mMediaObject = imageObject
        val request = Share.Request()
        request.mMediaContent = mediaContent
        request.callerLocalEntry = "com.landaren.sora.share.douyin.DouyinCallActivity"
        // Hashtags are given as a "|"-separated string
        request.mHashTagList = ArrayList()
        // For example, "cat|dog" gives ["cat", "dog"]. An empty tags string gives a list holding
        // one empty string, because split on "" returns [""].
        request.mHashTagList.addAll(tags.split("|"))
        douyinApi.share(request)
        // Start is dispatched right after the request is handed to the SDK; no success or failure
        // is dispatched here.
        ShareManager.dispatchShareStart()
    }
    /**
     * Distinguishes this SDK publish platform from the IM ("21") and intent ("22") variants.
     */
    override fun identity() = "20"
}
