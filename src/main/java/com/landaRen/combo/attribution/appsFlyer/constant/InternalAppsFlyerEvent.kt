package com.landaren.combo.attribution.appsFlyer.constant

/** Events the SDK logs by itself. */
enum class InternalAppsFlyerEvent(val eventName: String) {
    EVENT_ACTIVE("combo_active")
}
