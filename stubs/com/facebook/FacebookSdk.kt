/*
 * Stand-in for the Facebook SDK's core (Meta app events is an ad service, not rebuilt): it holds
 * the switches the SDK sets; the real SDK starts itself with the app, so it reports initialized.
 */
package com.facebook

object FacebookSdk {
    private var autoLog = true
    private var advertiserId = false

    @JvmStatic
    fun setAutoLogAppEventsEnabled(enabled: Boolean) {
        autoLog = enabled
    }

    @JvmStatic
    fun getAutoLogAppEventsEnabled(): Boolean = autoLog

    @JvmStatic
    fun setAdvertiserIDCollectionEnabled(enabled: Boolean) {
        advertiserId = enabled
    }

    @JvmStatic
    fun getAdvertiserIDCollectionEnabled(): Boolean = advertiserId

    @JvmStatic
    fun isInitialized(): Boolean = true
}
