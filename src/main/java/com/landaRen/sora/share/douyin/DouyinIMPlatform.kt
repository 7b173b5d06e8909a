/*
 * Shares images and web cards to Douyin contacts through the Douyin open SDK. init reads the
 * client key from manifest meta-data and sets up DouYinOpenApiFactory. share may only run after
 * init has succeeded. It then checks that the app is installed and that contact sharing is
 * supported, and branches on the share type. Type "2" first turns the image into a path string and
 * hands it to shareImage. Type "3" builds an HTML contact card from the link. Type "5" falls back
 * to a single-image share of the first picture. Outcomes are reported through ShareManager.
 */
package com.landaren.sora.share.douyin

import android.app.Activity
import android.content.Context
import android.util.Log
import com.bytedance.sdk.open.aweme.base.ImageObject
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.bytedance.sdk.open.douyin.ShareToContact
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject
import com.landaren.sora.share.core.FetchFileTask
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager
import com.landaren.sora.share.core.UrlImage
import com.landaren.sora.share.core.Utils

class DouyinIMPlatform : AbstractDouyinPlatform() {

    /**
     * Only init sets this, and only when a client key is found; while it is false, share fails
     * with -3, so init must run before any share.
     */
    var hasInit = false
    override fun init(context: Context) {
        // A null or empty key leaves hasInit false and the factory uninitialised; the log line is
        // the only sign.
        val clientKey = Utils.getMetaDataString(context, "DouyinClientKey")
        if (!clientKey.isNullOrEmpty()) {
            hasInit = true
            DouYinOpenApiFactory.init(DouYinOpenConfig(clientKey))
        } else {
            Log.d(
                "DouyinPlatform",
                "Please check manifest! Make sure you set the douyin clientKey!"
            )
        }
    }

    override fun share(activity: Activity, shareType: String, data: ShareData) {
        if (!hasInit) {
            ShareManager.dispatchShareFailure(-3, "call init first")
            return
        }
        val douyinApi = DouYinOpenApiFactory.create(activity)
        if (!isAppInstalled(activity)) {
            ShareManager.dispatchUninstalled()
            return
        }
        // An installed app can still lack contact sharing; the SDK's check decides, and a negative
        // answer is reported as unsupported for the requested type.
        if (!douyinApi.isAppSupportShareToContacts()) {
            ShareManager.dispatchUnSupport(shareType, "current app version dont support im share")
            return
        }
        when (shareType) {
            "2" -> {
                if (data.img != null) {
                    // The image is resolved asynchronously into a path string; the callback treats
                    // a null or empty result as failure.
                    FetchFileTask(
                        activity,
                        arrayListOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"),
                        0L,
                        false,
                        true
                    ) {
                        if (!it.isNullOrEmpty()) {
                            shareImage(listOf(it), activity)
                        } else {
                            ShareManager.dispatchShareFailure(-2, "get image uri failed")
                        }
                    }.execute(data.img)
                } else {
                    ShareManager.dispatchShareFailure(-2, "image is null")
                }
            }
            "3" -> {
                // An empty link fails before any request object is built.
                if (data.link.isEmpty()) {
                    ShareManager.dispatchShareFailure(-2, "分享参数link异常")
                    return
                }
                val htmlObject = ContactHtmlObject()
                htmlObject.html = data.link
                htmlObject.discription = data.content
                htmlObject.title = data.title
                val img = data.img
                // Only a UrlImage with a non-empty remote URL gives the card a thumbnail; other
                // image kinds share the card without one.
                if (img is UrlImage && !img.getRemoteUrl(activity).isNullOrEmpty()) {
                    htmlObject.thumbUrl = img.getRemoteUrl(activity)
                }
                val req = ShareToContact.Request()
                req.htmlObject = htmlObject
                req.callerLocalEntry = "com.landaren.sora.share.douyin.DouyinCallActivity"
                // This branch hands the request to the SDK without calling dispatchShareStart,
                // unlike shareImage.
                douyinApi.shareToContacts(req)
            }
            "5" -> {
                // Multi-picture is not supported, so degrade to a single image share when allowed
                if (data.autoDegrade) {
                    // The recursive call repeats the init, install and support checks. Only the
                    // first image is carried over, so null or empty images make firstOrNull return
                    // null and the type "2" branch reports "image is null".
                    share(
                        activity, "2",
                        ShareData(img = data.images?.firstOrNull())
                    )
                } else {
                    ShareManager.dispatchUnSupport(
                        shareType,
                        "douyin im don't support multi-picture."
                    )
                }
            }
            else -> {
                ShareManager.dispatchUnSupport(shareType, "Douyin IM don't support this shareType!")
            }
        }
    }

    /**
     * Wraps the given paths in an ImageObject inside MediaContent and sends them as a contact
     * share. Start is dispatched after the hand-off, and no completion is reported here.
     */
    internal fun shareImage(imageUri: List<String>, activity: Activity) {
        val douyinApi = DouYinOpenApiFactory.create(activity)
        val imageList = ArrayList<String>()
        imageList.addAll(imageUri)
        val imageObject = ImageObject()
        imageObject.mImagePaths = imageList
        val mediaContent = MediaContent()
        mediaContent.mMediaObject = imageObject
        val request = ShareToContact.Request()
        request.mMediaContent = mediaContent
        request.callerLocalEntry = "com.landaren.sora.share.douyin.DouyinCallActivity"
        douyinApi.shareToContacts(request)
        ShareManager.dispatchShareStart()
    }

    /**
     * Distinct from DouyinPlatform ("20") and DouyinIntentPlatform ("22").
     */
    override fun identity() = "21"
}
