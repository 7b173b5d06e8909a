/*
 * QZone share under identity "6". All of its paths send through QqResultActivity.doShare, each
 * with a different method constant. Type "3" is an image-text card that needs a link, with a
 * remote image only for a UrlImage. Type "1" publishes a mood with data.content alone. Types "2"
 * and "5" resolve the first image to a local path, then publish the same mood with that path.
 * Other types end the share as unsupported.
 */
package com.landaren.sora.share.qq

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager
import com.landaren.sora.share.core.UrlImage
import com.tencent.connect.share.QzonePublish
import com.tencent.connect.share.QzoneShare

/**
 * QZone through the Tencent SDK (QqResultActivity): "3" shares a web page card, "1" publishes a
 * mood, "2" and "5" publish it with the first image.
 */
class QZonePlatform : Platform {

    override fun identity() = "6"

    override fun init(context: Context) {
    }

    override fun share(activity: Activity, shareType: String, data: ShareData) {
        when (shareType) {
            "3" -> {
                // An empty link ends the share with failure -2 and sends nothing.
                if (data.link.isEmpty()) {
                    ShareManager.dispatchShareFailure(-2, "分享参数异常")
                    return
                }
                val bundle = Bundle()
                bundle.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT)
                bundle.putString(QzoneShare.SHARE_TO_QQ_TITLE, data.title)
                bundle.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, data.content)
                bundle.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, data.link)
                (data.img as? UrlImage)?.getRemoteUrl(activity)?.let {
                    // QZone takes its image urls as a list, so the one url goes in as a one-item
                    // list, unlike the single string in QQPlatform.
                    bundle.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, arrayListOf(it))
                }
                QqResultActivity.doShare(activity, bundle, QqResultActivity.METHOD_SHARE_TO_QZONE)
            }
            "1" -> publish(activity, data.content, null)
            "2", "5" -> {
                // A single img is preferred over the list. For "5" only the first image is used,
                // so several images become a one-image mood.
                val img = data.img ?: data.images?.firstOrNull()
                if (img == null) {
                    ShareManager.dispatchShareFailure(-2, "分享参数异常,图片为空")
                    return
                }
                object : BaseShareImageTask(activity) {
                    /**
                     * publish waits for the task's resolved path, so the mood is sent only once
                     * the image file is ready.
                     */
                    override fun onObtainFileUrl(url: String) = publish(activity, data.content, url)
                }.execute(ShareData(img = img))
            }
            else -> ShareManager.dispatchUnSupport(shareType, "QZone don't support this shareType!")
        }
    }

    /**
     * A mood publish. The image list is added only when imagePath is non-null, so type "1" passes
     * null and gets a text-only mood.
     */
    private fun publish(activity: Activity, text: String, imagePath: String?) {
        val bundle = Bundle()
        bundle.putInt(QzonePublish.PUBLISH_TO_QZONE_KEY_TYPE, QzonePublish.PUBLISH_TO_QZONE_TYPE_PUBLISHMOOD)
        bundle.putString(QzonePublish.PUBLISH_TO_QZONE_SUMMARY, text)
        imagePath?.let { bundle.putStringArrayList(QzonePublish.PUBLISH_TO_QZONE_IMAGE_URL, arrayListOf(it)) }
        QqResultActivity.doShare(activity, bundle, QqResultActivity.METHOD_PUBLISH_TO_QZONE)
    }
}
