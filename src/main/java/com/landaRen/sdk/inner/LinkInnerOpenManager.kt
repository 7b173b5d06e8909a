package com.landaRen.sdk.inner

import com.landaRen.sdk.inner.api.AccessInfo
import com.landaRen.sdk.inner.impl.proxy.LinkInnerOpenConfigProxy
import com.landaRen.sdk.inner.utils.MemTools
import org.json.JSONObject

/**
 * Whether an activity page may open in the game's own web view: the AB test, block-device and
 * memory-limit configs, fetched when the game starts its init.
 */
object LinkInnerOpenManager {
    private var proxy = LinkInnerOpenConfigProxy()

    fun init() {
        proxy.request()
    }

    /** Configs fetched under the old env are dropped; the next init fetches them again. */
    fun setEnv() {
        proxy = LinkInnerOpenConfigProxy()
    }

    fun access(activityId: String): Boolean = proxy.access(AccessInfo(activityId))

    fun accessOne(activityId: String, key: String): Boolean = proxy.accessOne(key, AccessInfo(activityId))

    fun requestConfig(name: String) {
        proxy.requestConfig(name)
    }

    /** {"heap_mem": Java heap still free, "sys_mem": free memory above the low-memory line}, in MB, -1 when unknown. */
    fun runtimeMem(): JSONObject {
        val app = MemTools.getAppMemInfo()
        val sys = MemTools.getSysMemInfo()
        val max = Runtime.getRuntime().maxMemory() / 1024 / 1024
        val heap = if (app.javaHeap != -1 && max > 0) max - app.javaHeap else -1
        val free = if (sys.sysAvailMem != -1 && sys.lowMemRuntimeMemLimit != -1) sys.sysAvailMem - sys.lowMemRuntimeMemLimit else -1
        return JSONObject().put("heap_mem", heap).put("sys_mem", free)
    }

    fun getRuntimeMem(): String = runtimeMem().toString()
}
