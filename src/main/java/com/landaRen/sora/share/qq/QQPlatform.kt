/*
 * QQ share under identity "2". Type "3" needs a link and sends a default-type card with title,
 * summary and target url. It adds a remote image url only when img is a UrlImage. Types "2" and
 * "5" first resolve one image to a local file through BaseShareImageTask. The image bundle is
 * built and sent only once that path arrives. Any other type ends the share as unsupported.
 */
package com.landaren.sora.share.qq

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager
import com.landaren.sora.share.core.UrlImage
import com.tencent.connect.share.QQShare

/**
 * QQ share through the Tencent SDK (QqResultActivity): "3" a web page card, "2" and "5" the first
 * image.
 */
class QQPlatform : Platform {

    override fun identity() = "2"

    override fun init(context: Context) {
    }

    override fun share(activity: Activity, shareType: String, data: ShareData) {
        when (shareType) {
            "3" -> {
                // An empty link ends the share with failure -2 before any bundle is built.
                if (data.link.isEmpty()) {
                    ShareManager.dispatchShareFailure(-2, "分享参数异常")
                    return
                }
                val bundle = Bundle()
                bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT)
                bundle.putString(QQShare.SHARE_TO_QQ_TITLE, data.title)
                bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, data.content)
                bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, data.link)
                (data.img as? UrlImage)?.getRemoteUrl(activity)?.let { bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, it) }
                QqResultActivity.doShare(activity, bundle, QqResultActivity.METHOD_SHARE_TO_QQ)
            }
            "2", "5" -> {
                // A single img wins over the list. For type "5" only the first of the images is
                // shared and the rest are dropped.
                val img = data.img ?: data.images?.firstOrNull()
                if (img == null) {
                    ShareManager.dispatchShareFailure(-2, "分享参数异常,图片为空")
                    return
                }
                // Runs on the path the task resolves, so QqResultActivity is started only after
                // the image is ready.
                object : BaseShareImageTask(activity) {
                    override fun onObtainFileUrl(url: String) {
                        val bundle = Bundle()
                        bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE)
                        bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, url)
                        QqResultActivity.doShare(activity, bundle, QqResultActivity.METHOD_SHARE_TO_QQ)
                    }
                }.execute(ShareData(img = img))
            }
            else -> ShareManager.dispatchUnSupport(shareType, "QQ don't support this shareType!")
        }
    }
}
