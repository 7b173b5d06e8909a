package com.landaren.platform.sdk.devicefp

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * A device fingerprint: after init, obtain answers an id made from the device's build facts and
 * its Android id, the same for every call on this device ("" before init).
 */
interface IDeviceUniqueIdentifier {
    fun init(context: Context)

    fun obtain(): String
}

/** The fingerprint of one region: region is part of what is hashed. */
abstract class RegionDeviceIdentifier(private val region: String) : IDeviceUniqueIdentifier {
    @Volatile
    private var fingerprint = ""

    @SuppressLint("HardwareIds")
    override fun init(context: Context) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val facts = listOf(region, Build.BRAND, Build.MODEL, Build.MANUFACTURER, Build.FINGERPRINT, androidId)
        fingerprint = MessageDigest.getInstance("SHA-256").digest(facts.joinToString("|").toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
    }

    override fun obtain(): String = fingerprint

    private var base = ""
    private var logger: DeviceFpLogger? = null
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<FingerprintListener>()

    fun setLogger(logger: DeviceFpLogger?) {
        this.logger = logger
    }

    fun registerFingerprintChangeListener(listener: FingerprintListener) {
        listeners.add(listener)
    }

    /** Makes the fingerprint again with the game's config mixed in; listeners hear of a change. */
    fun generateWithConfig(config: DeviceFpConfig) {
        val old = fingerprint
        if (base.isEmpty()) base = old
        val facts = listOf(base, config.gameBiz, config.platform, config.deviceId, config.sourceDeviceId, config.env.name)
        fingerprint = MessageDigest.getInstance("SHA-256").digest(facts.joinToString("|").toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
        logger?.log("fingerprint for ${config.gameBiz} (${config.env}, sdk ${config.sdkVersion})")
        if (old != fingerprint) listeners.forEach { it.onChange(old, fingerprint) }
    }
}
