package com.landaren.combo.interf

import android.app.Activity
import android.app.Application

/**
 * The "web" module: named in-game web views over the engine, their user agents and volumes, the
 * joypad settings pages read, the auto-test memory baseline and the inner-web-view check.
 */
interface IWebViewModuleInternal {
    fun init(context: Application)

    fun setEnvironment(env: Int)

    fun setLanguage(lang: String)

    fun load(activity: Activity, url: String, name: String, userAgent: String, uniWebViewListener: ((msg: String) -> Unit)?)

    fun show(name: String)

    fun close(name: String)

    fun appendGlobalUserAgent(name: String)

    fun setGlobalUserAgentAppend(name: String)

    fun appendUserAgent(name: String, content: String)

    fun setWebViewVolume(volume: Int)

    fun setGameVolumes(jsonVolumesStr: String)

    fun setJoYPadEnable(joyPadEnable: String?)

    fun setJoYPadType(joyPadType: String?)

    fun setJoYPadExchange(joyPadExchange: String?)

    fun setJoYPadCloseButtonType(joyPadCloseBtn: String?)

    fun setJoYPadCloseEnable(joyPadCloseEnable: Boolean)

    fun beginTest()

    fun canOpenUseInnerWebView(activityId: String?): Boolean

    fun getRuntimeMem(): String
}
