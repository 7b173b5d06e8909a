package com.landaren.astrolabe.core.common

import com.landaren.astrolabe.utils.Device

/** One id per process: the launch every report of this run belongs to. */
internal fun lifecycleIdInit(): String = Device.App.getReportId()

/** The game's build as the symbol upload names it (string resource symbol_upload_plugin_buildId). */
internal fun buildIdInit(): String = Params.App.loadKeeperParam("symbol_upload_plugin_buildId")

internal fun compileTypeInit(): String = Params.mParams?.compileType?.name?.lowercase() ?: "release"
