package com.landaren.astrolabe.core.event

import com.landaren.astrolabe.core.common.Params

private val DEVICE_KEYS = setOf("Platform", "Brand", "CpuArchitecture", "DeviceId", "DeviceModel", "DeviceName",
    "IsRoot", "Rom", "SystemVersion")

/** The device part of a report, from the APM configuration; the device name only where the game allows it. */
class DeviceInfo {
    fun getDeviceInfo(): Map<String, Any?> = Params.getAstrolabeConfig().values
        .filterKeys { it in DEVICE_KEYS && (it != "DeviceName" || Params.App.globalUseDeviceName()) }
}

/** The game and user part of a report, from the APM configuration. */
class AppInfo {
    fun getAppInfo(): Map<String, Any?> = Params.getAstrolabeConfig().values
        .filterKeys { it !in DEVICE_KEYS && it != "AreaSensitive" && it != "UseDeviceName" }
}
