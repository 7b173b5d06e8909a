package com.torvinor.support.base.utils

import com.landaren.combo.trace.H5LogProxy
import org.json.JSONObject

/** Reports the role the game entered with to the log service. */
object ComboDataReportUtils {
    fun setRole(params: String?) {
        val role = runCatching { JSONObject(params ?: "") }.getOrNull() ?: return
        H5LogProxy.recordEvent(hashMapOf("module" to "combo_data", "function" to "set_role",
            "role_id" to role.optString("role_id"), "server_id" to role.optString("server_id")))
    }
}
