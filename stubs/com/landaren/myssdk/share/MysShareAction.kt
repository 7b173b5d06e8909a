/* Stand-in for the community app's share SDK (an outside SDK that can't be had here). */
package com.landaren.myssdk.share

import android.app.Activity
import android.content.Intent
import com.landaren.myssdk.share.bean.MysShareActionBean
import com.landaren.myssdk.share.utils.MysShareStatusListener
import device.TargetApp

/**
 * Builds one post and hands it to the community app (any app that takes ACTION_SHARE). The
 * listener hears the start, then the user's answer (TargetApp): success, cancel or
 * ERROR_SHARE_FAILED; or ERROR_NO_APP.
 */
class MysShareAction(private val activity: Activity) {
    private val intent = Intent(ACTION_SHARE)

    fun setShareType(type: MysShareActionBean.ShareType) = apply { intent.putExtra("type", type.name) }
    fun setTitle(title: String?) = apply { intent.putExtra("title", title) }
    fun setContent(content: MysShareActionBean.ContentBean) = apply {
        intent.putExtra("text", content.text)
        intent.putStringArrayListExtra("images", ArrayList(content.img ?: emptyList()))
        intent.putStringArrayListExtra("links", ArrayList(content.linkBean.map { "${it.linkContent} ${it.linkUrl}" }))
    }
    fun setTopicIds(topicIds: List<String>?) = apply { intent.putStringArrayListExtra("topics", ArrayList(topicIds ?: emptyList())) }
    fun setForumId(forumId: String?) = apply { intent.putExtra("forum_id", forumId) }
    fun setGameId(gameId: String?) = apply { intent.putExtra("game_id", gameId) }
    fun setAppId(appId: String?) = apply { intent.putExtra("app_id", appId) }
    fun setPostId(postId: String?) = apply { intent.putExtra("post_id", postId) }
    fun setInstantId(instantId: String?) = apply { intent.putExtra("instant_id", instantId) }

    fun share(listener: MysShareStatusListener) {
        if (activity.packageManager.resolveActivity(intent, 0) == null) {
            listener.onShareError(ERROR_NO_APP)
            return
        }
        listener.onShareStart()
        TargetApp.open(activity, intent)
        when (TargetApp.takeAnswer()) {
            TargetApp.Answer.CANCEL -> TargetApp.later { listener.onShareCancel() }
            TargetApp.Answer.FAIL -> TargetApp.later { listener.onShareError(ERROR_SHARE_FAILED) }
            else -> TargetApp.later { listener.onShareSuccess() }
        }
    }

    companion object {
        const val ACTION_SHARE = "com.landaren.myssdk.share.action.SHARE"
        const val ERROR_NO_APP = -1001
        const val ERROR_SHARE_FAILED = -1002
    }
}
