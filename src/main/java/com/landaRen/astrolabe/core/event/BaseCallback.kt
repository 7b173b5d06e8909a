package com.landaren.astrolabe.core.event

import com.landaren.astrolabe.log.log

/**
 * Told whether an event reached the APM server.
 */
open class BaseCallback {
    open fun onResult(success: Boolean, msgId: String) {}

    companion object {
        /** Only logs the outcome. */
        val easyLogCallback = object : BaseCallback() {
            override fun onResult(success: Boolean, msgId: String) {
                log.i("APMEvent", "event $msgId ${if (success) "sent" else "not sent"}")
            }
        }
    }
}
