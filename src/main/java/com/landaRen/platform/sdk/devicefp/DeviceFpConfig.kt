package com.landaren.platform.sdk.devicefp

enum class Env {
    RELEASE,
    PRE,
    DEV,
    PTS
}

/** What the fingerprint is made for: the game, platform, the device's ids, SDK version and env. */
class DeviceFpConfig(
    val gameBiz: String,
    val platform: String,
    val deviceId: String,
    val sourceDeviceId: String,
    val sdkVersion: String,
    val env: Env
)

class ConfigBuilder(private val gameBiz: String) {
    private var platform = ""
    private var deviceId = ""
    private var sourceDeviceId = ""
    private var sdkVersion = ""
    private var env = Env.RELEASE

    fun platform(value: String) = apply { platform = value }

    fun deviceId(value: String) = apply { deviceId = value }

    fun sourceDeviceId(value: String) = apply { sourceDeviceId = value }

    fun sdkVersion(value: String) = apply { sdkVersion = value }

    fun env(value: Env) = apply { env = value }

    fun build() = DeviceFpConfig(gameBiz, platform, deviceId, sourceDeviceId, sdkVersion, env)
}

interface DeviceFpLogger {
    fun log(message: String)
}

/** Told when the fingerprint changes (a new config, a new device id). */
interface FingerprintListener {
    fun onChange(oldFp: String, newFp: String)
}
