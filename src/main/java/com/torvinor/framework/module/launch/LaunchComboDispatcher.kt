/*
 * Routes the engine's launch calls by short method name. invoke starts work on LaunchHandler or
 * ClipboardUtils and answers later through an InvokeCallback tagged with the engine's index.
 * invokeReturn answers a few questions synchronously as text. A name invoke does not know goes to
 * invokeReturn, and its text is sent back when the index is not negative, so an unknown name to
 * both ends in the -10 error JSON.
 */
package com.torvinor.framework.module.launch

import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.InvokeCallback
import com.landaren.combo.interf.PermissionRequestInfoV2
import com.torvinor.framework.utils.ClipboardUtils
import com.torvinor.framework.utils.FrameworkTools
import org.json.JSONObject

/**
 * The engine's launch_* calls, handed to LaunchHandler and ClipboardUtils.
 */
object LaunchComboDispatcher : IComboDispatcher {
    override fun invoke(methodName: String, params: String?, index: Int) {
        // Null params become an empty string, so handlers that take raw text never see null.
        val localParams = params ?: ""
        // Parsed only when a branch reads it. Text that is not a JSON object gives an empty
        // object, so optString, optLong and optDouble fall back to their defaults.
        val jsonObject = lazy {
            try {
                JSONObject(localParams)
            } catch (e: Exception) {
                JSONObject()
            }
        }
        val launch = LaunchHandler.instance
        // Built for every call, even in branches that never answer; its name is the full combo
        // name, such as launch_get_safe_area.
        val callback = InvokeCallback(index, "launch_$methodName")
        when (methodName) {
            "enable_all_auto_test" -> launch.setGlobalAutoTest(localParams)
            "show_notification" -> launch.showNotification(localParams)
            "del_notification" -> launch.delNotification(localParams)
            "open_notification_setting" -> launch.openNotificationSetting()
            "open_notification_setting_v2" -> launch.openNotificationSettingV2(requestInfo(jsonObject.value))
            "open_url" -> launch.openUrl(localParams)
            "open_taptap_link" -> launch.openTapTapLink(localParams, { callback.callbackSuccess("") }, { callback.callback(-1, it) })
            "request_permission" -> launch.requestPermission(localParams, callback)
            "request_multi_permission" -> launch.requestMultiPermission(localParams, callback)
            "request_permission_v2" -> launch.requestPermissionV2(jsonObject.value.optString("permission"), requestInfo(jsonObject.value), callback)
            "get_safe_area" -> launch.getSafeArea(callback)
            "set_safe_area_changed_notify_switch" -> launch.setSafeAreaChangedNotifySwitch(FrameworkTools.stringToBoolSafely(localParams.trim(), false))
            "add_header_for_ui_test" -> launch.addHeaderForUiTest(FrameworkTools.stringToBoolSafely(localParams.trim(), false))
            "trigger_vibration" -> launch.triggerVibration(jsonObject.value.optLong("ms_time"), jsonObject.value.optDouble("amplitude", 0.0))
            "check_paste_board_type" -> ClipboardUtils.checkPasteBoardType(callback)
            "get_paste_board_text" -> ClipboardUtils.getPasteBoardText(callback)
            "clear_paste_board_text" -> ClipboardUtils.clearPasteBoardText()
            // The answers of invokeReturn, for an engine that asks them asynchronously.
            else -> if (index >= 0) callback.callbackPlainText(invokeReturn(methodName, params))
        }
    }

    /**
     * Permission and TapTap checks answer "true" or "false", and the vibration type is returned as
     * LaunchHandler gives it.
     */
    override fun invokeReturn(methodName: String, params: String?): String {
        val launch = LaunchHandler.instance
        return when (methodName) {
            "is_taptap_installed" -> launch.isTapTapInstalled().toString()
            "is_permission_open" -> launch.isPermissionOpen(params).toString()
            "is_multi_permission_open" -> launch.isMultiPermissionOpen(params).toString()
            "get_vibration_supported_type" -> launch.getVibrationSupportedType()
            else -> "{\"ret\":\"-10\",\"msg\":\"no such method: $methodName found in ${javaClass.name}\"}"
        }
    }

    /**
     * Missing keys give false and empty strings.
     */
    private fun requestInfo(json: JSONObject) = PermissionRequestInfoV2(
        json.optBoolean("silence_request"), json.optString("request_description"), json.optString("reject_description")
    )
}
