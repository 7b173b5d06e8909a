/*
 * Routes named calls from an external dispatcher interface to operations on AstrolabeModule.
 * invoke handles calls without a result: it turns null params into an empty string, passes that
 * raw string to most handlers, and parses it as JSON only for the cases that read named fields.
 * invokeReturn handles calls that return a string, and for unknown names it returns a JSON error
 * with ret "-10". Unknown names in invoke are reported only when the index is non-negative.
 */
package com.landaren.combo.module.apm

import com.landaren.combo.extern.api.IComboExternDispatcher
import org.json.JSONObject

object ApmComboDispatcher : IComboExternDispatcher {
    /**
     * The index is only forwarded to the "callback" handler and to the not-found report; other
     * cases ignore it.
     */
    override fun invoke(functionName: String, params: String?, index: Int) {
        // Handlers that take the raw string never see null, and the JSON parse of an empty string
        // fails over to an empty object.
        val localParams = params ?: ""
        // Parsed only when a case needs it; malformed params yield an empty object.
        val jsonObject = lazy {
            try {
                JSONObject(localParams)
            } catch (e: Exception) {
                JSONObject()
            }
        }
        when (functionName) {
            "config" -> AstrolabeModule.initConfig(
                jsonObject.value.optString("game_version"),
                jsonObject.value.optString("symbol_id"),
                jsonObject.value.optString("a_id"),
                jsonObject.value.optString("user_id"),
                jsonObject.value.optString("user_device_id"),
                jsonObject.value.optBoolean("use_device_name")
            )
            "start" -> AstrolabeModule.start(localParams)
            "callback" -> AstrolabeModule.callbackMethod(index, functionName)
            "set_aid" -> AstrolabeModule.setAid(localParams)
            "set_uid" -> AstrolabeModule.setUid(localParams)
            "set_server_id" -> AstrolabeModule.setServerId(localParams)
            "set_box_config" -> AstrolabeModule.setBoxConfig(localParams)
            "set_ftc_switch" -> AstrolabeModule.setFtcSwitch(localParams)
            "set_lrsag" -> AstrolabeModule.setLrsag(localParams)
            "set_user_device_id" -> AstrolabeModule.setUserDeviceId(localParams)

            "crash_delete_unsent_dump" -> AstrolabeModule.deleteUnsentReports()
            "crash_in_java" -> AstrolabeModule.crashInJava(localParams)
            "crash_add_custom_key_value" -> AstrolabeModule.setCustomKey(jsonObject.value.optString("key"), jsonObject.value.opt("value"))

            "block_report" -> AstrolabeModule.blockReport(localParams)
            "make_anr" -> AstrolabeModule.makeANR(localParams)

            "gamelog_report" -> AstrolabeModule.gamelogReport(localParams)
            "set_custom_data" -> AstrolabeModule.setCustomData(localParams)

            "fps_set_jank_screenshot" -> {
                // An "enabled" key decides when present; otherwise the raw text decides, so params
                // "TRUE" fail to parse, fall back to true, and enable screenshots with the
                // 3-second default.
                if (jsonObject.value.optBoolean("enabled", localParams.trim().equals("true", ignoreCase = true))) {
                    // A missing or non-numeric "min_interval_sec" gives 3.
                    val intervalSec = jsonObject.value.optLong("min_interval_sec", 3)
                    AstrolabeModule.fpsEnableJankScreenshot(intervalSec)
                } else {
                    AstrolabeModule.fpsDisableJankScreenshot()
                }
            }
            "fps_scene_begin" -> AstrolabeModule.fpsSceneBegin(
                jsonObject.value.optString("scene", ""),
                jsonObject.value.optString("quality_level", "")
            )
            "fps_scene_end" -> AstrolabeModule.fpsSceneEnd()
            "fps_upload_screenshot" -> AstrolabeModule.fpsUploadScreenshot(localParams)
            "set_fps_custom_data" -> AstrolabeModule.fpsSetCustomData(localParams)
            "fps_on_frame_time" -> localParams.toDoubleOrNull()?.let { AstrolabeModule.fpsOnFrameTime(it) }
            else -> {
                // A negative index leaves unknown names silently ignored.
                if (index >= 0) {
                    AstrolabeModule.dealCallbackFunctionNotFound(index, functionName)
                }
            }
        }
    }

    override fun invokeReturn(functionName: String, params: String?): String {
        // Results are converted with toString, so a Boolean result comes back as "true" or
        // "false".
        return when (functionName) {
            "is_last_launch_crashed" -> AstrolabeModule.isLastLaunchCrashed().toString()
            "fps_get_current_fps" -> AstrolabeModule.fpsGetCurrentFps().toString()
            else -> "{\"ret\":\"-10\",\"msg\":\"no such method: $functionName found in ${javaClass.name}\"}"
        }
    }
}
