package com.landaRen.sdk.platform.common.utils

import com.landaren.combo.info.SDKInfo

/** The fields every MDK request carries beside its own. */
object HttpCompleteUtils {
    /** params with the app id, client type and device added; no request signature. */
    @JvmStatic
    fun completeNotSign(params: MutableMap<String, Any?>): Map<String, Any?> = params.apply {
        putIfAbsent("app_id", SDKInfo.getEnvInfo().appId)
        putIfAbsent("client_type", SDKInfo.getClientType())
        putIfAbsent("device", SDKInfo.deviceId())
    }
}
