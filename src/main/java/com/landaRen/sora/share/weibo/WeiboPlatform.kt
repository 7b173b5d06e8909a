/*
 * Turns a share request into a Weibo message and hands it to WeiboShareActivity for sending. On
 * the first call the Weibo API object is created and registered from manifest meta-data. Once
 * registration succeeds, the shared gWbApi holder is set and the same request is replayed. Each
 * share type builds its own message: text, one image, a webpage card with a thumbnail, or several
 * images. Image and thumbnail work runs on an IO thread and sending happens on the main thread.
 * Every failure goes out through the ShareManager dispatch functions.
 */
package com.landaren.sora.share.weibo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import com.landaren.sora.share.core.MultiImagesTask
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager.dispatchShareFailure
import com.landaren.sora.share.core.ShareManager.dispatchUnSupport
import com.landaren.sora.share.core.ShareManager.dispatchUninstalled
import com.landaren.sora.share.core.Utils
import com.landaren.sora.share.core.Utils.getMetaDataString
import com.landaren.sora.share.weibo.WeiboApiHolder.gWbApi
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.MultiImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.openapi.SdkConfig
import com.sina.weibo.sdk.openapi.SdkListener
import com.sina.weibo.sdk.openapi.WBAPIFactory

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.UUID

class WeiboPlatform : Platform {

    /**
     * While gWbApi is null, this call only starts registration and returns; the real share happens
     * on the second invocation from onInitSuccess.
     */
    override fun share(activity: Activity, shareType: String, data: ShareData) {
        if (gWbApi == null) {
            val wbApi = WBAPIFactory.createWBAPI(activity)

            // The first two characters of the meta-data value are dropped. A missing value reports
            // an init failure and stops before any API registration.
            val appId =
                getMetaDataString(activity, "WeiboAppId")?.substring(2) ?: kotlin.run {
                    dispatchShareFailure(-1, "分享sdk初始化失败")
                    return
                }

            val redirectUrl = getMetaDataString(activity, "WeiboRedirectUrl") ?: kotlin.run {
                dispatchShareFailure(-1, "分享sdk初始化失败")
                return
            }

            val authInfo = AuthInfo(activity, appId, redirectUrl, "")

            val sdkConfig = SdkConfig()
            sdkConfig.setUserAgree(false)
            sdkConfig.setUserAgreeWifiInfo(false)


            wbApi.setLoggerEnable(true)

            // Once the SDK is registered, the share request is retried
            wbApi.registerApp(activity, authInfo, object : SdkListener {
                override fun onInitSuccess() {
                    // gWbApi is set only once registered, so the replayed call skips registration
                    // and goes straight to the share-type dispatch.
                    gWbApi = wbApi
                    share(activity, shareType, data)
                }

                // Registration failure is only reported; gWbApi stays null, so the next share call
                // tries to register again.
                override fun onInitFailure(exception: Exception?) {
                    dispatchShareFailure(-1, "分享sdk初始化失败")

                }


            })
            // Returning here keeps the request from being dispatched before registration
            // completes.
            return
        }

        // Type "1" sends text, "2" one image, "3" a webpage card and "5" several images; any other
        // value is reported as unsupported.
        when (shareType) {
            "2" -> {
                val img = data.img
                if (img != null) {
                    // A null gWbApi counts as not installed too, so the request ends before any
                    // image work starts.
                    if (gWbApi?.isWBAppInstalled != true) {
                        dispatchUninstalled()
                        return
                    }

                    // Fetching may read or download a file, so the map runs on an IO thread. The 2
                    // * 1024 * 1024 value is the 2 MiB maximum file size, and a null path throws
                    // so the error handler reports it.
                    Observable.just(0).map {
                        ImageObject().also {
                            it.setImagePath(
                                img.getFileUrl(activity, false, ArrayList(), (2 * 1024 * 1024).toLong())
                                    ?: throw IllegalArgumentException("Fetch picture failed")
                            )
                            if (!data.content.isNullOrEmpty()) {
                                it.description = data.content
                            }
                        }
                    }.subscribeOn(Schedulers.io()).observeOn(
                        AndroidSchedulers.mainThread()
                    ).doOnNext {
                        // On the main thread, the content is also attached as a separate text
                        // object, but only when it has at least one character.
                        val message = WeiboMultiMessage()
                        message.imageObject = it
                        if ((data.content?.length ?: 0) > 0) {
                            message.textObject = TextObject().apply {
                                text = data.content
                            }
                        }
                        WeiboShareActivity.doShare(activity, message)
                    }.subscribe({}, {
                        // Any error in the chain, including the thrown fetch failure, is reported
                        // as an image fetch failure.
                        dispatchShareFailure(-2, "图片获取失败")
                    })
                } else {
                    dispatchShareFailure(-2, "分享图片为空")
                }
            }

            "3" -> {
                // Each share gets a fresh random UUID as its identify value.
                val webObj = WebpageObject().also {
                    it.identify = UUID.randomUUID().toString()
                    it.title = data.title
                    it.description = data.content
                }
                Observable.just(webObj).map {
                    val img = data.img
                    // The thumbnail is built from the share image on the IO thread. With no image,
                    // or a null result, the app icon is compressed instead, with 32 * 1000 = 32000
                    // passed as the limit.
                    val thumbData = img?.buildThumbData(activity)
                    if (img != null && thumbData != null) {
                        it.thumbData = thumbData
                    } else {
                        it.thumbData =
                            Utils.compressByQuality(Utils.getAppIcon(activity), 32 * 1000L, true)
                    }

                    it
                }.subscribeOn(Schedulers.io()).observeOn(
                    AndroidSchedulers.mainThread()
                ).doOnNext {
                    // Unlike the image branches, the content is always attached as text here, even
                    // when null or empty.
                    it.actionUrl = data.link
                    it.defaultText = data.title
                    val sendMessage = WeiboMultiMessage()
                    sendMessage.mediaObject = it
                    val textObj = TextObject()
                    textObj.text = data.content
                    sendMessage.textObject = textObj
                    WeiboShareActivity.doShare(activity, sendMessage)
                }.subscribe()
            }

            "1" -> {
                // Null or empty content is reported before any message is built.
                if (data.content.isNullOrEmpty()) {
                    dispatchShareFailure(-2, "分享内容为空")
                    return
                }
                val textObj = TextObject()
                textObj.text = data.content
                val sendMessage = WeiboMultiMessage()
                sendMessage.textObject = textObj
                WeiboShareActivity.doShare(activity, sendMessage)
            }

            "5" -> {
                // A null gWbApi or an app without multi-image support falls into the branch below.
                if (gWbApi?.isWBAppSupportMultipleImage == true) {
                    val images = data.images
                    if (images != null) {
                        // Each image is fetched under the same 2 MiB limit and copied to
                        // tmp-<name> in the external files dir, overwriting any earlier copy. It
                        // is then exposed through the app's wbsdk FileProvider authority, with
                        // read access granted to com.sina.weibo.
                        MultiImagesTask(imageHandler = { image ->
                            val filePath = image.getFileUrl(
                                activity,
                                forceDownload = false,
                                cookies = ArrayList(),
                                maxFileSize = (2 * 1024 * 1024).toLong()
                            ) ?: throw IllegalArgumentException("Fetch picture failed")
                            val file = File(filePath)
                            val tmpFile =
                                File(activity.getExternalFilesDir(null), "tmp-${file.name}")
                            file.copyTo(tmpFile, true)
                            val contentProvider = "${activity.packageName}.wbsdk.fileprovider"

                            val uri = FileProvider.getUriForFile(
                                activity,
                                contentProvider,
                                tmpFile
                            )
                            activity.grantUriPermission(
                                "com.sina.weibo",
                                uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                            return@MultiImagesTask uri
                        }, callback = { uris: List<Uri>? ->
                            if (uris != null) {
                                // Content is attached as text only when it is non-empty, matching
                                // the single-image branch.
                                val multiImageObject = MultiImageObject()
                                multiImageObject.imageList = ArrayList(uris)
                                val message = WeiboMultiMessage()
                                message.multiImageObject = multiImageObject
                                if ((data.content?.length ?: 0) > 0) {
                                    message.textObject = TextObject().apply {
                                        text = data.content
                                    }
                                }
                                WeiboShareActivity.doShare(activity, message)
                            } else {
                                dispatchShareFailure(-2, "图片获取失败")
                            }
                        }).execute(images)
                    } else {
                        dispatchShareFailure(-2, "分享图片为空")
                    }
                } else {
                    // The replay uses type "2" with only the content and the first image. For a
                    // null or empty list the img is null, so that branch reports an empty image.
                    if (data.autoDegrade) {
                        // Fall back to sharing the first image only
                        share(
                            activity, "2", ShareData(
                                content = data.content,
                                img = data.images?.firstOrNull()
                            )
                        )
                    } else {
                        // The unsupported result names the original share type, not "2".
                        dispatchUnSupport(shareType, "设备上的微博版本不支持多图分享")
                    }
                }
            }
            else -> {
                dispatchUnSupport(shareType, "Weibo don't support this shareType!")
            }

        }
    }

    override fun identity(): String {
        return "1"
    }

    /**
     * Left empty because setup happens lazily inside share.
     */
    override fun init(context: Context) {

    }

}
