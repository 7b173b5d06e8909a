package com.landaren.sora.share.core

import android.app.Activity
import android.content.Context

/**
 * One share target. ShareManager finds it by identity() and calls share() with the share type:
 * "1" text, "2" one image, "3" web page, "4" community bean, "5" several images.
 */
interface Platform {
    fun identity(): String

    fun init(context: Context)

    fun share(activity: Activity, shareType: String, data: ShareData)
}
