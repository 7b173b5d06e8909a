package com.landaRen.sdk.inner.impl

import android.os.Build
import com.landaRen.sdk.inner.WebViewActivityTracker
import com.landaRen.sdk.inner.api.AccessInfo
import com.landaRen.sdk.inner.api.IConfigInnerInterface
import com.landaRen.sdk.inner.api.IInnerLinkConfigController
import com.landaRen.sdk.inner.extend.firstOrNull
import com.landaRen.sdk.inner.LinkInnerOpenManager
import com.landaRen.support.http.OkhttpHelper
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.torvinor.framework.utils.ComboLog
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * A config of url id innerOpenConfig (?name=&game_biz=), answered as {"retcode":0,"data":{...}}.
 * Until its data is there, access answers whenEmpty and raises the config-empty alarm.
 */
abstract class LinkInnerOpenBaseConfig(private val name: String, private val callback: IConfigInnerInterface) : IInnerLinkConfigController {
    @Volatile
    private var config: JSONObject? = null
    protected abstract val whenEmpty: Boolean

    override fun request() {
        executor.execute {
            val data = try {
                val url = ConfigCenter.currentConfig().url("innerOpenConfig").toHttpUrl().newBuilder()
                    .addQueryParameter("name", name).addQueryParameter("game_biz", SDKInfo.gameBiz()).build()
                val body = OkhttpHelper.client().newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() ?: "" }
                JSONObject(body).takeIf { it.optInt("retcode", -1) == 0 }?.optJSONObject("data")
            } catch (e: Exception) {
                ComboLog.w("inner open config $name failed", e)
                null
            }
            if (data != null) config = data
            callback.notifyRequestResult(name, data?.toString() ?: "")
        }
    }

    override fun access(accessInfo: AccessInfo): Boolean {
        val data = config ?: return whenEmpty.also { WebViewActivityTracker.alarmActivityConfigEmpty(accessInfo.activityId, "$name empty") }
        return allows(data, accessInfo)
    }

    protected abstract fun allows(data: JSONObject, accessInfo: AccessInfo): Boolean

    companion object {
        private val executor = Executors.newSingleThreadExecutor()
    }
}

/** The AB test: the activity pages that open inside the game, {"activity_ids": [...]}. */
class LinkInnerOpenABTestConfig(name: String, callback: IConfigInnerInterface) : LinkInnerOpenBaseConfig(name, callback) {
    override val whenEmpty = false

    override fun allows(data: JSONObject, accessInfo: AccessInfo) =
        data.optJSONArray("activity_ids")?.firstOrNull { it.toString() == accessInfo.activityId } != null
}

/** Devices that keep pages outside the game, {"models": [...]} (Build.MODEL). */
class LinkInnerOpenBlockDeviceConfig(name: String, callback: IConfigInnerInterface) : LinkInnerOpenBaseConfig(name, callback) {
    override val whenEmpty = true

    override fun allows(data: JSONObject, accessInfo: AccessInfo) =
        data.optJSONArray("models")?.firstOrNull { it.toString() == Build.MODEL } == null
}

/**
 * The memory a page inside the game needs, {"sys_mem": MB, "heap_mem": MB}: free system memory above
 * the low-memory line, and Java heap still free. Unknown values do not refuse.
 */
class LinkInnerOpenMemoryConfig(name: String, callback: IConfigInnerInterface) : LinkInnerOpenBaseConfig(name, callback) {
    override val whenEmpty = true

    override fun allows(data: JSONObject, accessInfo: AccessInfo): Boolean {
        val mem = LinkInnerOpenManager.runtimeMem()
        val sys = mem.getInt("sys_mem")
        val heap = mem.getInt("heap_mem")
        return (sys < 0 || sys >= data.optInt("sys_mem")) && (heap < 0 || heap >= data.optInt("heap_mem"))
    }
}
