/*
 * Passes the SDK's webview interface calls to the shared webview, volume, joypad, auto-test and
 * inner-link managers. It also ties webview visibility to the game activity's lifecycle. The init
 * block registers one activity observer when the object is first used, and from then on resume and
 * pause events show or hide the webviews. The joypad setters turn nullable strings into clamped
 * integers before storing them.
 */
package com.landaRen.sdk

import android.app.Activity
import android.app.Application
import com.torvinor.framework.toIntSafely
import com.torvinor.support.basewebview.WebViewVolume
import com.torvinor.support.basewebview.autotest.AutoTestConfig
import com.torvinor.support.basewebview.joypad.JoyPadConfig
import com.landaRen.sdk.inner.LinkInnerOpenManager
import com.landaRen.sdk.inner.WebViewActivityTracker
import com.landaRen.sdk.inner.utils.MemTools
import com.landaRen.sdk.webview.MiHoYoWebview
import com.landaRen.sdk.webview.common.utils.LogUtils
import com.landaRen.sdk.webview.module.preload.PreloadManager
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IGameLifecycle
import com.landaren.combo.interf.IWebViewModuleInternal

object WebViewModule : IWebViewModuleInternal, IGameLifecycle {
    init {
        // Events other than resume and pause are ignored.
        LifecycleManager.registerActivityObserver { o, arg ->
            // 游戏界面切到活跃状态
            if (arg == ActivityStatus.ON_RESUME) {
                LogUtils.d("WebViewModule ON_RESUME clientType = ${SDKInfo.getClientType()}")

                // When the client type is 8, nothing is shown on resume, and the same check skips
                // hiding on pause below.
                if (SDKInfo.getClientType() != 8) {
                    MiHoYoWebview.showDueToLifeCycle()
                }
            } else if (arg == ActivityStatus.ON_PAUSE) {
                // 游戏界面切到非活跃状态
                LogUtils.d("WebViewModule ON_PAUSE clientType = ${SDKInfo.getClientType()}")

                if (SDKInfo.getClientType() != 8) {
                    MiHoYoWebview.hideDueToLifeCycle()
                }
            }
        }
    }

    override fun setWebViewVolume(volume: Int) {
        WebViewVolume.setWebViewVolume(volume)
    }

    override fun setGameVolumes(jsonVolumesStr: String) {
        WebViewVolume.setGameVolumes(jsonVolumesStr)
    }

    override fun load(
        activity: Activity,
        url: String,
        name: String,
        userAgent: String,
        uniWebViewListener: ((msg: String) -> Unit)?
    ) {
        // The listener is set after init, and the user agent is set before load is called for this
        // name. An empty userAgent skips that call and keeps whatever agent the name already has.
        MiHoYoWebview.init(activity, name)
        MiHoYoWebview.setUniWebViewListener(name, uniWebViewListener)
        if (userAgent.isNotEmpty()) {
            MiHoYoWebview.setUserAgentCloud(name, userAgent)
        }
        MiHoYoWebview.load(name, url)
    }

    override fun show(name: String) {
        MiHoYoWebview.show(name)
    }

    override fun close(name: String) {
        MiHoYoWebview.close(name)
    }

    override fun setJoYPadEnable(joyPadEnable: String?) {
        // A null string becomes 0, and any parsed value is clamped to 0..1. A string that parses
        // to 5 is stored as 1, and one that parses to -2 is stored as 0. The type setter below
        // clamps to 0..3 instead.
        JoyPadConfig.setJoyPadEnable(joyPadEnable?.toIntSafely(0)?.coerceIn(0, 1) ?: 0)
    }

    override fun setJoYPadType(joyPadType: String?) {
        JoyPadConfig.setJoyPadType(joyPadType?.toIntSafely(0)?.coerceIn(0, 3) ?: 0)
    }

    override fun setJoYPadExchange(joyPadExchange: String?) {
        JoyPadConfig.setJoyPadExchange(joyPadExchange?.toIntSafely(0)?.coerceIn(0, 1) ?: 0)
    }

    override fun setJoYPadCloseButtonType(joyPadCloseBtn: String?) {
        // Unlike the other joypad setters, the fallback here is 1, both as the toIntSafely
        // argument and when the string is null.
        JoyPadConfig.setJoyPadCloseButtonType(joyPadCloseBtn?.toIntSafely(1)?.coerceIn(0, 3) ?: 1)
    }

    override fun beginTest() {
        // Any exception is caught and only printed, so a failed sample leaves the later
        // AutoTestConfig values unset and nothing is thrown to the caller.
        runCatching {
            val sysMemInfo = MemTools.getSysMemInfo()
            AutoTestConfig.setBeginMemory(sysMemInfo.sysAvailMem)
            // This is the maximum heap in megabytes: 536870912 bytes gives 512. javaHeap is
            // subtracted from it, and the difference is stored as the starting free heap.
            val totalMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024
            val appMemInfo = MemTools.getAppMemInfo()
            val appMemJavaHeap = appMemInfo.javaHeap
            val freeHeapSize = totalMemory - appMemJavaHeap
            AutoTestConfig.setBeginJavaHeapMemory(freeHeapSize.toInt())
            AutoTestConfig.setBeginTime(System.currentTimeMillis())
        }.onFailure { it.printStackTrace() }
    }

    override fun canOpenUseInnerWebView(activityId: String?): Boolean {
        // A null or empty id always allows the inner webview and traces nothing.
        return if (activityId.isNullOrEmpty()) {
            true
        } else {
            val abTestEnabled = LinkInnerOpenManager.accessOne(activityId, "ab_test")
            val result = LinkInnerOpenManager.access(activityId)
            // The access result and the ab_test flag are traced before returning. The memory_limit
            // request runs only when the flag is set and leaves the result unchanged.
            WebViewActivityTracker.traceActivityPageBeforeOpen(activityId,
                result,
                abTestEnabled)
            if (abTestEnabled) {
                LinkInnerOpenManager.requestConfig("memory_limit")
            }
            result
        }
    }

    override fun getRuntimeMem(): String {
        return LinkInnerOpenManager.getRuntimeMem()
    }

    override fun setJoYPadCloseEnable(joyPadCloseEnable: Boolean) {
        JoyPadConfig.setJoyPadCloseEnable(joyPadCloseEnable)
    }

    override fun init(context: Application) {
        // The context is unused, and InitConfigCallback runs once the production config reports
        // ready.
        ConfigCenter.prodConfig().registerConfigReadyCallback(InitConfigCallback())
    }

    override fun setEnvironment(env: Int) {
        // The env argument is not passed on.
        LinkInnerOpenManager.setEnv()
    }

    override fun setLanguage(lang: String) {
        // ignore
    }

    override fun onGameEnter(userId: String, region: String) {
        PreloadManager.notifyEnterGame()
    }

    override fun onGameInitStart() {
        LinkInnerOpenManager.init()
    }

    override fun onGameInitSuccess() {
        // ignore
    }

    override fun onGameExit() {
        // ignore
    }

    override fun onGameReconnection() {
        // ignore
    }

    override fun appendGlobalUserAgent(name: String) {
        MiHoYoWebview.appendGlobalUserAgent(name)
    }

    override fun setGlobalUserAgentAppend(name: String) {
        MiHoYoWebview.setGlobalUserAgentAppend(name)
    }

    override fun appendUserAgent(name: String, content: String) {
        MiHoYoWebview.appendUserAgent(name, content)
    }
}
