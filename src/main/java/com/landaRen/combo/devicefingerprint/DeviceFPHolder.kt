package com.landaren.combo.devicefingerprint

import android.util.Log

import com.landaren.platform.sdk.devicefp.IDeviceUniqueIdentifier
import com.landaren.platform.sdk.devicefp.cn.DeviceUniqueIdentifierCN
import com.landaren.platform.sdk.devicefp.os.DeviceUniqueIdentifierOS

/**
 * Resolves the region-specific device fingerprint implementation, returning null
 * when the corresponding SDK module is not on the classpath.
 */
object DeviceFPHolder {
    fun deviceFPCN(): IDeviceUniqueIdentifier? {
        return try {
            // Touching the object loads its class here, so a missing module throws
            // NoClassDefFoundError, which is caught; other errors still propagate.
            DeviceUniqueIdentifierCN as IDeviceUniqueIdentifier
        } catch (e: NoClassDefFoundError) {
            // The error message may be null, so empty text is logged instead.
            Log.i("DeviceFP", e.message ?: "")
            return null
        }
    }

    fun deviceFPOS(): IDeviceUniqueIdentifier? {
        return try {
            DeviceUniqueIdentifierOS as IDeviceUniqueIdentifier
        } catch (e: NoClassDefFoundError) {
            Log.i("DeviceFP", e.message ?: "")
            return null
        }
    }
}
