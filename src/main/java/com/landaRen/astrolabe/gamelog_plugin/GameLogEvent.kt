/*
 * Wraps one game log report as a BaseEvent. The plugin data carries the log type, stack trace,
 * title, engine type, the app symbol id and an optional trigger count, and customData adds extra
 * JSON when a map is available.
 */
package com.landaren.astrolabe.gamelog_plugin

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.event.ApmServiceInfo
import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.core.event.BaseEvent
import com.landaren.astrolabe.core.plugin.IPlugin
import org.json.JSONObject

internal class GameLogEvent(
    plugin: IPlugin,
    private val logType: String,
    private val stackTrace: String,
    private val title: String,
    private val engineType: String,
    private val customData: Map<String, String>?,
    private val triggerCount: Int
) : BaseEvent(plugin, ApmServiceInfo(), callback = BaseCallback.easyLogCallback) {

    companion object {
        const val KEY_LOG_TYPE = "LogType"
        const val KEY_STACK_TRACE = "StackTrace"
        const val KEY_TITLE = "Title"
        const val KEY_ENGINE_TYPE = "EngineType"
        const val KEY_TRIGGER_COUNT = "TriggerCount"
    }

    override fun customData(): JSONObject? {
        // The global Astrolabe.customData takes precedence, and the per-event map is used only
        // when the global one is null. If both are null, the event carries no custom data.
        val data = Astrolabe.customData ?: customData ?: return null
        return JSONObject(data)
    }

    override fun buildPluginData(): Map<String, Any> = hashMapOf<String, Any>().apply {
        put(KEY_LOG_TYPE, logType)
        put(KEY_STACK_TRACE, stackTrace)
        put(KEY_TITLE, title)
        put(KEY_ENGINE_TYPE, engineType)
        put("SymbolId", Params.App.symbolId)
        // A count of zero or less leaves TriggerCount out of the payload.
        if (triggerCount > 0) {
            put(KEY_TRIGGER_COUNT, triggerCount)
        }
    }
}
