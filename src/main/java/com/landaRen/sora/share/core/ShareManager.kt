/*
 * Platforms are registered once through injectPlatformAndInit and kept under their identity().
 * Each public share method packs its arguments into a ShareData with a share type and goes through
 * the private share. That method stores the callback and data as the one share in progress and
 * hands them to the platform. The platform later reports through the static dispatch methods.
 * Every dispatch except dispatchShareStart clears the stored share through finishShare, so only
 * the first final result reaches the callback. A new share started before the last one ends
 * replaces its callback.
 */
package com.landaren.sora.share.core

import android.app.Activity
import android.content.Context

/**
 * The share engine: holds the platforms by identity, hands each share to its platform and
 * forwards what the platform dispatches to the callback of the share in progress.
 */
object ShareManager {
    private const val TAG = "ShareManager"
    /**
     * Keyed by identity(): a second platform with the same identity replaces the first in the map,
     * yet both have had init called.
     */
    private val platforms = LinkedHashMap<String, Platform>()
    private var callback: ShareCallback? = null
    private var data: ShareData? = null

    fun injectPlatformAndInit(context: Context, platforms: List<Platform>) {
        platforms.forEach {
            this.platforms[it.identity()] = it
            it.init(context)
        }
    }

    fun shareText(activity: Activity, platform: String, callback: ShareCallback, text: String) {
        share(activity, platform, "1", callback, ShareData(content = text))
    }

    fun shareMultiImages(
        activity: Activity, platform: String, callback: ShareCallback, images: List<ImageEntity>,
        autoDegrade: Boolean, text: String, title: String
    ) {
        share(activity, platform, "5", callback, ShareData(title = title, content = text, images = images, autoDegrade = autoDegrade))
    }

    fun shareWebPage(
        activity: Activity, platform: String, callback: ShareCallback, title: String, text: String,
        image: ImageEntity?, url: String
    ) {
        share(activity, platform, "3", callback, ShareData(title = title, content = text, img = image, link = url))
    }

    fun hyperionShare(activity: Activity, callback: ShareCallback, bean: MysShareBean) {
        share(activity, "12", "4", callback, ShareData(mysShareBean = bean))
    }

    fun hoyolabShare(activity: Activity, callback: ShareCallback, bean: MysShareBean) {
        share(activity, "14", "4", callback, ShareData(mysShareBean = bean))
    }

    fun biliShare(activity: Activity, callback: ShareCallback, action: BiliShareAction) {
        share(activity, "15", "4", callback, ShareData(biliShareAction = action))
    }

    private fun share(activity: Activity, platform: String, shareType: String, callback: ShareCallback, data: ShareData) {
        // Stored before the lookup, so that the -4 failure below reaches this share's callback and
        // clears the fields.
        this.callback = callback
        this.data = data
        val target = platforms[platform]
        if (target == null) {
            dispatchShareFailure(-4, "platform $platform is not available")
            return
        }
        ShareLog.i(TAG, "share to $platform, type $shareType")
        target.share(activity, shareType, data)
    }

    @JvmStatic
    fun dispatchShareStart() {
        // This does not clear the share, so the same callback still gets the final result later.
        callback?.onShareStart()
    }

    @JvmStatic
    fun dispatchShareSuccess() {
        finishShare()?.onShareSuccess()
    }

    @JvmStatic
    fun dispatchShareCancel() {
        finishShare()?.onShareCancel()
    }

    @JvmStatic
    fun dispatchUninstalled() {
        finishShare()?.onUninstalled()
    }

    @JvmStatic
    fun dispatchShareFailure(code: Int, msg: String) {
        // Read before finishShare sets data to null, or the failure would always carry null app
        // info.
        val info = data?.targetAppInfo
        finishShare()?.onShareFailure(code, msg, info)
    }

    @JvmStatic
    fun dispatchUnSupport(shareType: String, msg: String) {
        finishShare()?.onUnSupport(shareType, msg)
    }

    /**
     * Hands back the callback and empties both fields, so any later dispatch does nothing until
     * the next share starts.
     */
    private fun finishShare(): ShareCallback? {
        val current = callback
        callback = null
        data = null
        return current
    }
}
