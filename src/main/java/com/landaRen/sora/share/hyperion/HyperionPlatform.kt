/*
 * Bridges the share framework to the Hyperion SDK: share accepts only share type "4", picks an SDK
 * share type from the runtime class of data.mysShareBean, and fills a MysShareAction builder from
 * that bean's fields. Every outcome goes back through ShareManager, either directly for rejected
 * input or through mysShareCallback, one listener instance that relays the result of every share
 * this object sends. Rejected input is reported with failure code -2. init does nothing, so share
 * can be called without it.
 */
package com.landaren.sora.share.hyperion

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.landaren.myssdk.share.MysShareAction
import com.landaren.myssdk.share.bean.MysShareActionBean
import com.landaren.myssdk.share.utils.MysShareStatusListener
import com.landaren.sora.share.core.CommentBean
import com.landaren.sora.share.core.ForwardBean
import com.landaren.sora.share.core.ImagePostBean
import com.landaren.sora.share.core.InstantBean
import com.landaren.sora.share.core.MixPostBean
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager

class HyperionPlatform : Platform {

    override fun identity() = "12"

    override fun init(context: Context) {

    }

    /**
     * Any share type other than "4" is reported as unsupported; for "4" a null bean fails at once,
     * otherwise the bean's class decides the payload in disPatchMYSShare.
     */
    override fun share(activity: Activity, shareType: String, data: ShareData) {
        if (shareType == "4") {
            if (data.mysShareBean == null) {
                ShareManager.dispatchShareFailure(-2, "mys shareBean null")
            } else {
                disPatchMYSShare(activity, data)
            }
        } else {
            ShareManager.dispatchUnSupport(shareType, "Hyperion don't support this shareType!")
        }
    }

    /**
     * This single listener is passed to every MysShareAction.share call and maps SDK events one to
     * one onto ShareManager dispatches, except errors, whose SDK code goes only into the message
     * while the dispatched code stays -2. As a public var, replacing it changes the listener used
     * for later shares.
     */
    var mysShareCallback: MysShareStatusListener = object : MysShareStatusListener {
        override fun onShareStart() {
            ShareManager.dispatchShareStart()
        }

        override fun onShareCancel() {
            ShareManager.dispatchShareCancel()
        }

        override fun onShareSuccess() {
            ShareManager.dispatchShareSuccess()
        }

        override fun onShareError(errorCode: Int) {
            ShareManager.dispatchShareFailure(-2, "mys callback error with code:$errorCode")
        }
    }

    /**
     * Tests the bean's runtime class in the order MixPostBean, ImagePostBean, CommentBean,
     * InstantBean, ForwardBean; a bean of any other class ends in a failure dispatch.
     */
    private fun disPatchMYSShare(activity: Activity, data: ShareData) {
        if (data.mysShareBean is MixPostBean) {
            val mix = data.mysShareBean as MixPostBean
            // Rejects only when both forumId and gameId are empty; for example forumId "" with
            // gameId "2" passes, and the post is sent with just the game id.
            if (TextUtils.isEmpty(mix.forumId) && TextUtils.isEmpty(mix.gameId)) {
                ShareManager.dispatchShareFailure(-2, "mys forumId:${mix.forumId} or gameId:${mix.gameId} null")
                return
            }
            MysShareAction(activity)
                .setShareType(MysShareActionBean.ShareType.MIX)
                .setTitle(mix.title)
                .setContent(MysShareActionBean.ContentBean().apply {
                    text = mix.content.text
                    img = mix.content.img
                    // Only the mixed post carries links; the other branches leave linkBean unset.
                    linkBean = transformLinkBean(data)
                })
                .setTopicIds(mix.topicIds)
                .setForumId(mix.forumId)
                .setGameId(mix.gameId)
                .setAppId(mix.appId)
                .share(mysShareCallback)
        } else if (data.mysShareBean is ImagePostBean) {
            val image = data.mysShareBean as ImagePostBean
            if (TextUtils.isEmpty(image.forumId) && TextUtils.isEmpty(image.gameId)) {
                ShareManager.dispatchShareFailure(-2, "mys forumId:${image.forumId} or gameId:${image.gameId} null")
                return
            }
            MysShareAction(activity)
                .setShareType(MysShareActionBean.ShareType.PIC)
                .setTitle(image.title)
                .setContent(MysShareActionBean.ContentBean().apply {
                    text = image.content.text
                    img = image.content.img
                })
                .setTopicIds(image.topicIds)
                .setForumId(image.forumId)
                .setGameId(image.gameId)
                .setAppId(image.appId)
                .share(mysShareCallback)
        } else if (data.mysShareBean is CommentBean) {
            // Comment and forward shares skip the forum and game check; they target an existing
            // post through postId.
            val comment = data.mysShareBean as CommentBean
            MysShareAction(activity)
                .setShareType(MysShareActionBean.ShareType.COMMENT)
                .setContent(MysShareActionBean.ContentBean().apply {
                    text = comment.content.text
                    img = comment.content.img
                })
                .setPostId(comment.postId)
                .setAppId(comment.appId)
                .share(mysShareCallback)
        } else if (data.mysShareBean is InstantBean) {
            val instant = data.mysShareBean as InstantBean
            MysShareAction(activity)
                .setShareType(MysShareActionBean.ShareType.INSTANT)
                .setContent(MysShareActionBean.ContentBean().apply {
                    text = instant.content.text
                    img = instant.content.img
                })
                .setTopicIds(instant.topicIds)
                .setAppId(instant.appId)
                .share(mysShareCallback)
        } else if (data.mysShareBean is ForwardBean) {
            val forward = data.mysShareBean as ForwardBean
            MysShareAction(activity)
                .setShareType(MysShareActionBean.ShareType.FORWARD)
                .setContent(MysShareActionBean.ContentBean().apply {
                    // A forward sends text alone, with no image.
                    text = forward.content.text
                })
                .setAppId(forward.appId)
                .setPostId(forward.postId)
                .setInstantId(forward.instantId)
                .share(mysShareCallback)
        } else {
            ShareManager.dispatchShareFailure(-2, "Hyperion share data.mysShareBean class error")
        }

    }

    /**
     * Copies each link's url and content into a new SDK LinkBean, keeping their order; a null
     * bean, content or link list gives an empty list rather than null.
     */
    private fun transformLinkBean(data: ShareData): MutableList<MysShareActionBean.LinkBean> {
        val result = mutableListOf<MysShareActionBean.LinkBean>()
        data.mysShareBean?.content?.linkBean?.let {
            it.forEach { bean ->
                result.add(MysShareActionBean.LinkBean().apply {
                    linkUrl = bean.linkUrl
                    linkContent = bean.linkContent
                })
            }
        }
        return result
    }
}
