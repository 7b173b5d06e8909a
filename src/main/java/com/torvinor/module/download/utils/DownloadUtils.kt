/*
 * Holds three standalone helpers: one sends a "download_live" event with login details, one picks
 * a notification icon id, and one reports whether the app is running. Each function first checks
 * the shared m__m field. Only if that check does not hand the call off does it run its own body.
 */
package com.torvinor.module.download.utils

import android.app.ActivityManager
import android.content.Context
import android.text.TextUtils
import com.torvinor.framework.utils.ComboLog
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.trace.H5LogProxy
import com.landaren.hotfix.runtime.patch.RuntimeDirector

/**
 * When this is set and isRedirect returns true for a function's index, the function passes its
 * arguments to invocationDispatch and skips its own body. kibanaReport uses index 0,
 * getSmallIconId uses 1 and isAppAlive uses 2.
 */
@JvmField
var m__m: RuntimeDirector? = null

fun kibanaReport(type: String, ext: Map<String, Any>? = null) {
    m__m?.let {
        if (it.isRedirect(0)) {
            it.invocationDispatch(0, null, type, ext)
            return
        }
    }
    // Keys from ext are added after "model" and "type", so they can replace them. The account
    // fields written below replace any ext key with the same name. For example, type "start" with
    // ext {"size": 10} and open id "abc" gives {model: download_live, type: start, size: 10,
    // open_id: abc}.
    val map = mutableMapOf<String, Any>(
        "model" to "download_live",
        "type" to type
    )
    ext?.let {
        map.putAll(it)
    }
    val accountChannelInternal = ComboInternal.accountChannelInternal()
    val openId = accountChannelInternal.getLoginData()?.openId
    if (!TextUtils.isEmpty(openId)) {
        map["open_id"] = openId!!
    }
    val roleId = accountChannelInternal.getRoleId()
    if (!TextUtils.isEmpty(roleId)) {
        map["uid"] = roleId
    }
    val serverId = accountChannelInternal.getServerId()
    if (!TextUtils.isEmpty(serverId)) {
        map["region"] = serverId
    }
    H5LogProxy.recordEvent(map)
}

/**
 * 获取notification icon
 */
fun getSmallIconId(context: Context): Int {
    m__m?.let {
        if (it.isRedirect(1)) {
            return it.invocationDispatch(1, null, context) as Int
        }
    }
    var smallIconId = 0
    try {
        smallIconId = context.resources.getIdentifier("jpush_notification_icon", "drawable", context.getApplicationInfo().packageName)
    } catch (e: Exception) {
        ComboLog.w("getSmallIconId error", e)
    }
    // getIdentifier returns 0 when no drawable with that name exists. In that case, and when the
    // lookup throws, the application's own icon is used.
    if (smallIconId == 0) {
        smallIconId = context.getApplicationInfo().icon
    }
    return smallIconId
}

/**
 * 1：应用在前台，2：应用在任务栈中，0：应用未运行
 */
fun isAppAlive(context: Context): Int {
    m__m?.let {
        if (it.isRedirect(2)) {
            return it.invocationDispatch(2, null, context) as Int
        }
    }
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Looks at no more than 20 tasks. A result of 1 needs our package as the top activity of the
    // first task. A result of 2 needs it as the top activity of some later task. For example,
    // tasks [other app, ours] give 2.
    val list = activityManager.getRunningTasks(20)
    if (list.isNotEmpty() && list[0].topActivity?.packageName == context.getApplicationInfo().packageName) {
        return 1
    }
    for (appProcess in list) {
        if (appProcess.topActivity?.packageName == context.getApplicationInfo().packageName) {
            return 2
        }
    }
    return 0
}
