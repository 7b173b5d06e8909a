/*
 * Shares notes with one or several images through the XhsShareSdk library. init reads an app key
 * and a file-provider authority from manifest meta-data and registers with the SDK. Only the
 * registration success callback sets hasInit, which share checks first, so every share fails with
 * -3 until registration has completed. share then checks that the app is installed and turns image
 * references into file paths through a task: FetchFileTask for type "2" and MultiImagesTask for
 * "5". It builds an XhsNote from title, content and those paths and hands it to the SDK. The
 * shared shareCallback turns the SDK's result into a success, cancel or failure event on
 * ShareManager.
 */
package com.landaren.sora.share.xhs

import android.app.Activity
import android.content.Context
import android.util.Log
import com.landaren.sora.share.core.FetchFileTask
import com.landaren.sora.share.core.MultiImagesTask
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager
import com.landaren.sora.share.core.Utils
import com.xingin.xhssharesdk.XhsShareSdkTools
import com.xingin.xhssharesdk.callback.XhsShareCallback
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback
import com.xingin.xhssharesdk.core.XhsShareSdk
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean
import com.xingin.xhssharesdk.model.sharedata.XhsNote

class XHSPlatform : Platform {

    /**
     * A single callback object is reused for every share and is installed again just before each
     * shareNote call.
     */
    private val shareCallback = object : XhsShareCallback {
        override fun onError(sessionId: String, errorCode: Int, errorMessage: String, throwable: Throwable?) {
            Log.i("XHSPlatform", "share fail $sessionId-$errorCode-$errorMessage-$throwable")
            // The SDK's errorCode is forwarded unchanged as the failure code, with the session id
            // and message folded into the text.
            ShareManager.dispatchShareFailure(errorCode, "share fail $sessionId-$errorCode-$errorMessage-$throwable")
        }

        override fun onError2(sessionId: String, newErrorCode: Int, oldErrorCode: Int, errorMessage: String, throwable: Throwable?) {
            Log.i("XHSPlatform", "share fail $sessionId-$newErrorCode-$oldErrorCode-$errorMessage-$throwable")
            // Only newErrorCode -20400003 becomes a cancel; every other value is reported as a
            // failure carrying newErrorCode, while oldErrorCode appears only in the text.
            if (newErrorCode == -20400003) {
                ShareManager.dispatchShareCancel();
            } else {
                ShareManager.dispatchShareFailure(newErrorCode, "share fail $sessionId-$newErrorCode-$oldErrorCode-$errorMessage-$throwable")
            }
        }

        override fun onSuccess(sessionId: String?) {
            Log.i("XHSPlatform", "share success:$sessionId")
            ShareManager.dispatchShareSuccess();
        }
    }

     /**
      * This flag is set only in the registration success callback, so it stays false when the key
      * is missing or registration fails. It is public and writable from outside.
      */
     var hasInit = false
    override fun init(context: Context) {
        val appKey = Utils.getMetaDataString(context, "xhs_app_key")
        // With a missing or empty key, registration is skipped entirely, hasInit stays false, and
        // every later share fails with -3.
        if (appKey == null || appKey.isEmpty()) {
            Log.w("XHSPlatform", "Please check manifest! Make sure you set the XHSPlatform app key!")
            return
        }
        // Without this meta-data the package name plus ".fileProvider" is used; for example,
        // package app.id gives app.id.fileProvider.
        val providerToGetShareFiles = Utils.getMetaDataString(context, "ShareFileProvider") ?: context.packageName + ".fileProvider";
        //初始化XHSSDK
        XhsShareSdk.registerApp(
                context, appKey, XhsShareGlobalConfig().setEnableLog(true)
                // 设置fileProvider的authority，配置为分享文件的element的authorities，用于支持分享图片等文件
                .setFileProviderAuthority(providerToGetShareFiles) // 发起分享结束，是否清除缓存的图片
                .setClearCacheWhenShareComplete(true)
                // 分享时是否需要在小红书页面注册receiver
                .setNeedRegisterReceiverWithOutsideActivity(true), object : XhsShareRegisterCallback {
            override fun onSuccess() {
                // Until this callback runs, share rejects every request with "init first".
                hasInit = true
                Log.i("XHSPlatform", "register app success")
            }

            override fun onError(errorCode: Int, errorMessage: String?, exception: Exception?) {
                Log.i("XHSPlatform", "register app error,errorCode: $errorCode errorMessage: $errorMessage exception: $exception")
            }
        })
    }


    override fun share(activity: Activity, shareType: String, data: ShareData) {
        // The init check comes before the install check, so an unregistered SDK reports -3 even
        // when the app is missing.
        if (!hasInit) {
            ShareManager.dispatchShareFailure(-3, "init first")
            return
        }
        if (!XhsShareSdkTools.isXhsInstalled(activity)) {
            ShareManager.dispatchUninstalled()
            return
        }
        when (shareType) {
            "2" -> {
                // Type "2" uses the single data.img field, not data.images.
                if (null == data.img) {
                    ShareManager.dispatchShareFailure(-2, "image is null")
                    return
                }
                // A null or empty path is a failure here, whereas the WeChat platform falls back
                // to text only. A usable path goes straight into XhsImageResourceBean.fromUrl.
                val task = FetchFileTask(activity, arrayListOf("com.xingin.xhs"), isGif = false, action = { path ->
                    if (path.isNullOrEmpty()) {
                        ShareManager.dispatchShareFailure(-2, "get image uri failed")
                    } else {
                        val note = XhsNote()
                        val imagelist = ArrayList<XhsImageResourceBean>()
                        val imageResourceBean2 = XhsImageResourceBean.fromUrl(path)
                        imagelist.add(imageResourceBean2)
                        note.title = data.title
                        note.content = data.content
                        note.imageInfo = XhsImageInfo(imagelist)

                        // Setting the callback before shareNote means the SDK already holds it
                        // when a result arrives.
                        XhsShareSdk.setShareCallback(shareCallback)

                        // Start is dispatched only after shareNote returns; the final result
                        // arrives later through shareCallback.
                        XhsShareSdk.shareNote(activity, note)
                        //分享开始
                        ShareManager.dispatchShareStart()
                    }
                })
                task.execute(data.img)
            }
            "5" -> {
                // Only null is rejected here; an empty list is not caught at this point and goes
                // on to MultiImagesTask.
                if (null == data.images) {
                    ShareManager.dispatchShareFailure(-2, "image is null")
                    return
                }
                // Each image entry is turned into a path by getFileUrl with the xhs package. The
                // callback receives a list that may contain nulls.
                MultiImagesTask(imageHandler = { imageEntity -> imageEntity.getFileUrl(activity, false, arrayListOf("com.xingin.xhs")) }, callback = { fileUri ->
                    if (fileUri.isNullOrEmpty() || fileUri.all { it == null }) {
                        ShareManager.dispatchShareFailure(-2, "get image uri failed")
                    } else {
                        val note = XhsNote()
                        val imageList = ArrayList<XhsImageResourceBean>()
                        for (path in fileUri.filterNotNull()) {
                            val imageResourceBean2 = XhsImageResourceBean.fromUrl(path);
                            imageList.add(imageResourceBean2)
                        }
                        note.title = data.title
                        note.content = data.content
                        note.imageInfo = XhsImageInfo(imageList)

                        // The same callback as type "2", so its -20400003 cancel mapping applies
                        // here too.
                        XhsShareSdk.setShareCallback(shareCallback)

                        XhsShareSdk.shareNote(activity, note)
                        //分享开始
                        ShareManager.dispatchShareStart()
                    }
                }).execute(data.images)
            }
            else -> {
                // Any shareType other than "2" or "5" is reported as unsupported, and no
                // init-dependent work runs.
                ShareManager.dispatchUnSupport(shareType, "XHS don't support this shareType!")
            }
        }
    }

    /**
     * This fixed identity string is what ShareManager callers compare against for this platform.
     */
    override fun identity(): String {
        return "26"
    }
}
