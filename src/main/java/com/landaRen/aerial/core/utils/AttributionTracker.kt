package com.landaren.aerial.core.utils

/**
 * Hands the SDK's init stages to the host's tracker; attributionInitStartTime is when the host
 * started the init, so the config stage can report how long it took.
 */
object AttributionTracker {
    @JvmField
    var attributionTracker: ((String, MutableMap<String, String>) -> Unit)? = null

    @JvmField
    var attributionInitStartTime: Long = 0
}
