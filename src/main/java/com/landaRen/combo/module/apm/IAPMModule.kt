/*
 * Declares an APM module interface that adds nothing to IComboExternInterface except two groups of
 * string constants. One group holds configuration parameter names, the other holds invocation
 * names grouped by box.
 */
package com.landaren.combo.module.apm

import com.landaren.combo.extern.api.IComboExternInterface

/**
 * APM
 */
interface IAPMModule : IComboExternInterface {

    /**
     * Some values differ from their constant names: UID is "user_id" and AID is "a_id".
     */
    object APMConfigParamsName {
        const val USER_DEVICE_ID = "user_device_id"

        const val AID = "a_id"

        const val GAME_VERSION = "game_version"

        // 符号表的id
        const val SYMBOL_ID = "symbol_id"

        const val UID = "user_id"

        const val USE_DEVICE_NAME = "use_device_name"
    }

    /**
     * All 25 invocation values are distinct, so none can be mistaken for another when matched by
     * string value.
     */
    object APMInvokeName {
        // Start
        const val START = "start"

        // SetConfig
        const val CONFIG = "config"

        // AstrolabeBox 相关
        const val SET_BOX_CONFIG = "set_box_config"
        const val CALLBACK = "callback"

        // blockbox
        const val BLOCK_REPORT = "block_report"

        // gameLogBox
        const val GAMELOG_REPORT = "gamelog_report"

        // crashBox
        const val SET_CUSTOM_DATA = "set_custom_data"
        const val IS_LAST_LAUNCH_CRASHED = "is_last_launch_crashed"
        /**
         * Constant names and values can differ here, as DELETE_UNSENT_DUMP is
         * "crash_delete_unsent_dump", so search by value when tracing a received name back to its
         * constant.
         */
        const val DELETE_UNSENT_DUMP = "crash_delete_unsent_dump"
        const val SET_CUSTOM_KEY_VALUE = "crash_add_custom_key_value"
        const val CRASH_IN_JAVA = "crash_in_java"
        const val MAKE_ANR = "make_anr"

        // fpsBox
        const val FPS_GET_CURRENT_FPS = "fps_get_current_fps"
        const val FPS_SCENE_BEGIN = "fps_scene_begin"
        const val FPS_SCENE_END = "fps_scene_end"
        const val FPS_ON_FRAME_TIME = "fps_on_frame_time"
        const val SET_FPS_CUSTOM_DATA = "set_fps_custom_data"
        const val FPS_UPLOAD_SCREENSHOT = "fps_upload_screenshot"
        const val FPS_SET_JANK_SCREENSHOT = "fps_set_jank_screenshot"

        const val SET_USER_DEVICE_ID = "set_user_device_id"
        const val SET_UID = "set_uid"
        const val SET_AID = "set_aid"
        const val SET_SERVER_ID = "set_server_id"
        const val SET_LRSAG = "set_lrsag"
        const val SET_FTC_SWITCH = "set_ftc_switch"
    }
}
