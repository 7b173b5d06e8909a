package com.torvinor.framework.base

import android.app.Activity

/**
 * The SDK's hold on the game's Activity, set by ComboApplication as the Activity is created and resumed.
 */
class SDKConfig private constructor() {

    lateinit var activity: Activity

    fun activityInit(): Boolean = this::activity.isInitialized

    companion object {
        @get:JvmName("instance")
        val instance = SDKConfig()

        fun getInstance(): SDKConfig = instance
    }
}
