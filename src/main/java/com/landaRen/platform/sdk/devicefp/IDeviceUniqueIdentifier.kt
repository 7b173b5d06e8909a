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
}
