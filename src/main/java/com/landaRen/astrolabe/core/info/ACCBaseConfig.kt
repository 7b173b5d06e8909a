package com.landaren.astrolabe.core.info

/**
 * A plugin's remote (box) configuration; plugins with settings of their own extend it.
 */
open class ACCBaseConfig
