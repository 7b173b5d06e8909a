package com.torvinor.module.headset.bluetooth

/**
 * The audio output the engine is told about.
 */
enum class HeadSetType(val type: String) {
    SPEAKER("SPEAKER"),
    HEAD_PHONES("HEAD_PHONES")
}
