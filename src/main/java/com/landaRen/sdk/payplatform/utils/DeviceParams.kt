package com.landaren.sdk.payplatform.utils

import com.landaren.sdk.payplatform.cashier.repository.LocalRepository
import java.util.UUID

/** The device id the cashier reports: made once and kept in the pay platform's prefs. */
object DeviceParams {
    val deviceId: String
        get() = LocalRepository.getDeviceID()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { LocalRepository.saveDeviceID(it) }
}
