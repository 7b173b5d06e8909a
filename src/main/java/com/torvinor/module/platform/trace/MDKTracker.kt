package com.torvinor.module.platform.trace

import com.landaren.combo.trace.H5LogProxy
import com.torvinor.module.platform.data.SDKData

/**
 * The platform's stage tracker: each trace goes to the log service as one event of its module
 * with the stage reached, the reporting role and the caller's fields.
 */
object MDKTracker {
    /** Pay: payPlat 0 before a channel is chosen, 1 Alipay, 2 WeChat, 3 Huabei. */
    fun tracePay(payPlat: Int, stage: Int, ext: Map<String, Any?> = emptyMap()) {
        trace("pay", stage, ext + ("pay_plat" to payPlat))
    }

    fun traceRestriction(type: Int, stage: Int) {
        trace("restriction", stage, mapOf("type" to type))
    }

    fun traceGoodsPlatform(stage: Int, code: Int) {
        trace("goods_platform", stage, mapOf("code" to code))
    }

    fun traceOAID(stage: Int, data: Map<String, Any?>) {
        trace("oaid", stage, data)
    }

    private fun trace(module: String, stage: Int, data: Map<String, Any?>) {
        val game = SDKData.getInstance().gameData
        H5LogProxy.recordEvent(data + mapOf(
            "module" to "mdk_tracker",
            "event_name" to module,
            "stage" to stage,
            "role_id" to game.roleId,
            "region" to game.serverId,
            "open_id" to SDKData.getInstance().userData?.openId
        ))
    }
}
