/*
 * Reports the stages of opening an activity page in a WebView to ComboTracker. The load-start,
 * load-finish and close methods read the activity_id query parameter from the URL and stop if it
 * is missing or empty. Otherwise they log on the IO dispatcher with memory readings attached. The
 * before-open trace logs right away, on the calling thread, with the check and A/B results. The
 * event code is the stage's ordinal, so reordering ActivityInnerOpenStage changes the codes that
 * are reported.
 */
package com.landaRen.sdk.inner

import android.net.Uri

import com.torvinor.support.basewebview.h5log.WebviewH5Log
import com.landaRen.sdk.inner.utils.MemTools
import com.landaRen.sdk.webview.common.utils.LogUtils
import com.landaren.combo.MHYCombo
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.tracer.ComboTracker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object WebViewActivityTracker {
    const val ALARM_CONFIG_EMPTY = -10086
    const val PARAMS_AB_RESULT = "ab_result"
    const val PARAMS_ACTIVITY_ID = "activity_id"
    const val PARAMS_CHECK_RESULT = "result"
    const val PARAMS_HEAP_MEM = "heap_mem"
    const val PARAMS_SYS_MEM = "sys_mem"
    const val PARAMS_WEBVIEW_ID = "webview_id"

    /**
     * Shared by every background log and created on first use.
     */
    private val mainScope by lazy {
        MainScope()
    }

    fun traceActivityPageBeforeOpen(activityId: String?, result: Boolean, abResult: Boolean) {
        val params = hashMapOf<String, Any>(PARAMS_ACTIVITY_ID to (activityId ?: ""),
            PARAMS_CHECK_RESULT to result,
            PARAMS_AB_RESULT to abResult)
        log(ActivityInnerOpenStage.STAGE_BEFORE_INNER_OPEN, params)
    }

    fun traceActivityPageLoadStart(url: String?, webViewLaunchId: String?) {
        if (url.isNullOrEmpty()) return
        // For example, a URL ending in "?activity_id=42" logs "42", while "?activity_id=" or no
        // such parameter logs nothing.
        getOpenActivityPage(url)?.takeIf { it.isNotEmpty() }?.let {
            safeLogInIOThread(ActivityInnerOpenStage.STAGE_USE_INNER_OPEN, webViewLaunchId, it)
        }
    }

    fun traceActivityPageLoadFinish(url: String?, webViewLaunchId: String?) {
        if (url.isNullOrEmpty()) return
        getOpenActivityPage(url)?.takeIf { it.isNotEmpty() }?.let {
            safeLogInIOThread(ActivityInnerOpenStage.STAGE_USE_INNER_OPEN_SUCCESS, webViewLaunchId, it)
        }
    }

    fun traceActivityPageClose(url: String?, webViewLaunchId: String?) {
        if (url.isNullOrEmpty()) return
        getOpenActivityPage(url)?.takeIf { it.isNotEmpty() }?.let {
            safeLogInIOThread(ActivityInnerOpenStage.STAGE_ACT_PAGE_CLOSE, webViewLaunchId, it)
        }
    }

    fun alarmActivityConfigEmpty(activityId: String, msg: String) {
        val params = hashMapOf(
            "module" to "webview",
            "activityId" to activityId
        )
        WebviewH5Log.alarm(ALARM_CONFIG_EMPTY, "reason:$msg", params)
    }

    /**
     * Returns null when the parameter is absent or parsing throws.
     */
    private fun getOpenActivityPage(url: String?): String? {

        return try {
            val uri = Uri.parse(url)
            uri.getQueryParameter(PARAMS_ACTIVITY_ID)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The catch only covers failures to launch; exceptions thrown inside the coroutine body are
     * not caught here.
     */
    private fun safeLogInIOThread(stage: ActivityInnerOpenStage, webViewLaunchId: String?, activityId: String?) {
        try {
            mainScope.launch(Dispatchers.IO) {
                log(stage, hashMap(webViewLaunchId, activityId ?: ""))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("safeLogInIOThread Exception=${e.message}")
        }
    }

    private fun hashMap(webViewLaunchId: String?, activityId: String): HashMap<String, Any> {
        val appMemInfo = MemTools.getAppMemInfo()
        val sysMemInfo = MemTools.getSysMemInfo()
        // Max heap in MB; -1 marks values that could not be determined
        val maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024
        var heapMem: Any = -1
        var sysMem: Any = -1
        // Heap headroom is max heap minus used Java heap: for example, 512 and 200 give 312. It
        // stays -1 if either reading is unavailable.
        if (appMemInfo.javaHeap != -1) {
            if (maxMemory > 0) {
                heapMem = maxMemory - appMemInfo.javaHeap
            }
        }
        // Available system memory above the low-memory limit: for example, 1500 − 300 gives 1200.
        // It can be negative when available memory is below the limit, and stays -1 if either
        // reading is -1.
        if (sysMemInfo.sysAvailMem != -1) {
            if (sysMemInfo.lowMemRuntimeMemLimit != -1) {
                sysMem = sysMemInfo.sysAvailMem - sysMemInfo.lowMemRuntimeMemLimit
            }
        }

        return hashMapOf(
            PARAMS_HEAP_MEM to heapMem,
            PARAMS_SYS_MEM to sysMem,
            PARAMS_WEBVIEW_ID to (webViewLaunchId ?: ""),
            PARAMS_ACTIVITY_ID to activityId
        )
    }

    private fun log(stage: ActivityInnerOpenStage, params: HashMap<String, Any>) {
        // The enum ordinal serves as the numeric event code.
        val event = WebViewActivityPageEvent(stage.ordinal)
        ComboTracker.log(
            event,
            ComboInternal.accountChannelInternal().roleId,
            MHYCombo.accountModule()?.accountType ?: "",
            MHYCombo.accountModule()?.accountId ?: "",
            params
        )
    }
}
