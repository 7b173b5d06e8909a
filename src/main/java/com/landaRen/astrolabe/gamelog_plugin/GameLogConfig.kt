/*
 * Carries the engine type GameLogPlugin sends with each log; build gives Unity unless
 * setEngineType chose another.
 */
package com.landaren.astrolabe.gamelog_plugin

enum class EngineType { Unity, Unreal }

class GameLogConfig private constructor(val engineType: EngineType) {
    class Builder {
        private var engineType = EngineType.Unity

        fun setEngineType(type: EngineType) = apply { engineType = type }

        fun build() = GameLogConfig(engineType)
    }
}
