package com.landaren.combo.account.goods.h5log

import com.landaren.combo.trace.H5LogProxy

/** The goods list's log entries, sent through the SDK's log service under their key. */
object GoodsPlatH5Report {
    fun payModuleKibanaReport(key: String, data: Map<String, Any?>) {
        H5LogProxy.recordEvent(mapOf("pay_platform_stage" to key) + data)
    }
}
