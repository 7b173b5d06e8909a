/*
 * Holds the FPS plugin's report interval and priority. Its getters clamp the interval and turn the
 * priority into a high-priority flag.
 */
package com.landaren.astrolabe.fps_plugin

/**
 * FPS 插件配置
 * @param reportIntervalMinutes 上报时间间隔（分钟）
 * @param priority 优先级：0=普通，1=高优先级
 */
data class FPSPluginConfig @JvmOverloads constructor(
    val reportIntervalMinutes: Int = DEFAULT_INTERVAL_MINUTES,
    val priority: Int = 0
) {
    companion object {
        const val DEFAULT_INTERVAL_MINUTES = 3
        const val MAX_INTERVAL_MINUTES = 10
    }

    /**
     * 获取有效的上报间隔（限制在 1-10 分钟范围内）
     */
    val validatedInterval: Int
        get() = when {
            // Zero or a negative value falls back to 3, not to 1. So -2 gives 3, while 15 is
            // capped at 10.
            reportIntervalMinutes <= 0 -> DEFAULT_INTERVAL_MINUTES
            reportIntervalMinutes > MAX_INTERVAL_MINUTES -> MAX_INTERVAL_MINUTES
            else -> reportIntervalMinutes
        }

    /**
     * 是否为高优先级
     */
    val isHighPriority: Boolean
        get() = priority == 1
}
