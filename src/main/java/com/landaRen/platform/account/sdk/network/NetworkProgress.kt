package com.landaren.platform.account.sdk.network

import com.landaren.platform.account.sdk.network.NetworkProgress.listener

/**
 * The loading view shown while a request runs; the host (or the SDK's own screens) sets [listener].
 */
object NetworkProgress {
    interface Listener {
        fun onNetworkStart(stage: Int)

        fun onNetworkStop()
    }

    @get:JvmName("listenerValue")
    var listener: Listener? = null

    fun getListener(): Listener? = listener
}
