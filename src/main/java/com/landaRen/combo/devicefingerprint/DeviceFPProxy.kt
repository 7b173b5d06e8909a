/*
 * Picks the device fingerprint implementation matching the current config's region, or null when
 * that region's module is absent.
 */
package com.landaren.combo.devicefingerprint

import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.sdk.devicefp.IDeviceUniqueIdentifier

import kotlin.jvm.JvmStatic

object DeviceFPProxy {
    @JvmStatic
    fun getInstance(): IDeviceUniqueIdentifier? {
        // Any config that is not oversea falls through to the CN implementation.
        if (ConfigCenter.currentConfig().isOversea()) return DeviceFPHolder.deviceFPOS()
        return DeviceFPHolder.deviceFPCN()
    }
}
