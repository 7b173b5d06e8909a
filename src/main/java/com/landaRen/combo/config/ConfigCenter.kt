package com.landaren.combo.config

import com.landaRen.support.http.OkhttpHelper
import com.landaren.combo.info.SDKInfo
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import okhttp3.Request
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * The SDK's configuration: the configurations it ships in assets/combo/config.json (one per area
 * and env, each with its url ids), the current env, the runtime extensions and the game's box
 * config fetched from its server at start.
 */
object ConfigCenter {
    private const val CONFIG_ASSET = "combo/config.json"

    class RuntimeConfig(private val extensions: JSONObject) {
        fun extensionValue(key: String): String? = if (extensions.has(key)) extensions.optString(key) else null
    }

    /** The shipped configuration file. */
    val shipped: JSONObject by lazy {
        JSONObject(ComboApplication.getContext().assets.open(CONFIG_ASSET).bufferedReader().use { it.readText() })
    }

    private val configurations: List<ComboEnvConfig> by lazy {
        val list = shipped.getJSONArray("configurations")
        (0 until list.length()).map { i ->
            val item = list.getJSONObject(i)
            val urls = item.getJSONObject("urls")
            ComboEnvConfig(item.getString("area"), item.getInt("env"), item.getString("game_biz"),
                item.optString("app_id"), item.optString("app_key"),
                urls.keys().asSequence().associateWith { urls.getString(it) })
        }
    }

    private var env: Int? = null
    private var gameBiz: String? = null
    private val prodConfig = ComboProdConfig()

    fun configurations(): List<ComboEnvConfig> = configurations

    fun runtimeConfig() = RuntimeConfig(shipped.optJSONObject("extensions") ?: JSONObject())

    /** The configuration of env and game biz; a game biz it lacks falls back to the env's first. */
    fun loadConfig(env: Int, gameBiz: String): ComboEnvConfig =
        configurations.firstOrNull { it.env == env && it.gameBiz == gameBiz }
            ?: configurations.firstOrNull { it.env == env }
            ?: throw IllegalArgumentException("no configuration for env $env")

    fun currentConfig(): ComboEnvConfig = loadConfig(env ?: shipped.optInt("env"), gameBiz ?: SDKInfo.gameBiz())

    fun setEnv(env: Int, gameBiz: String) {
        this.env = env
        this.gameBiz = gameBiz
    }

    fun prodConfig(): ComboProdConfig = prodConfig

    /** Fetches the box config from url id getComboConfig; on failure the callbacks get the config kept so far. */
    fun fetchProdConfig() {
        prodConfig.begin()
        thread(name = "combo-config") {
            try {
                val url = currentConfig().url("getComboConfig")
                val request = Request.Builder()
                    .url("$url?game_biz=${SDKInfo.gameBiz()}&app_id=${SDKInfo.getEnvInfo().appId}&channel_id=${SDKInfo.getChannelId()}")
                    .build()
                val body = OkhttpHelper.client().newCall(request).execute().use { it.body?.string() ?: "" }
                val json = JSONObject(body)
                if (json.optInt("retcode", -1) != 0) throw IllegalStateException("config refused: $body")
                val values = json.getJSONObject("data").getJSONObject("vals")
                prodConfig.finish(true, values.keys().asSequence().associateWith { values.get(it) })
            } catch (e: Exception) {
                ComboLog.w("fetch combo config failed", e)
                prodConfig.finish(false, prodConfig.config)
            }
        }
    }
}
