/*
 * Connects a host game's string-based calls to the Astrolabe monitoring SDK. init() stores the
 * Application and the extern context. initConfig() reads credentials from string resources and
 * sets user identity. start() then parses a JSON plugin config, builds Astrolabe with the enabled
 * plugins and starts the plugin manager, at most once. The report methods parse JSON and forward
 * to AstrolabePluginManager. The fps* methods do nothing unless start() enabled FPS monitoring,
 * and they share one lazily created FPSPlugin, the same instance that start() registers.
 */
package com.landaren.combo.module.apm

import android.app.Application
import com.google.gson.reflect.TypeToken
import com.landaren.astrolabe.battlelog_plugin.BattleLogPlugin
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.fps_plugin.FPSPlugin
import com.landaren.astrolabe.fps_plugin.FPSPluginConfig
import com.landaren.astrolabe.memory_plugin.MemoryConfig
import com.landaren.astrolabe.memory_plugin.MemoryPlugin
import com.landaren.astrolabe.replay_plugin.ReplayPlugin
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.combo.apm.gamelog.APMGameLogModule
import com.landaren.combo.extern.api.IComboExternContext
import com.landaren.combo.module.apm.params.APMPluginConfig
import com.landaren.combo.module.apm.params.BlockReportParam
import com.landaren.combo.module.apm.params.GameLogReportParam
import com.landaren.combo.module.apm.tools.JSONHelper

/**
 * Singleton, so every field below is process-wide state shared by all callers.
 */
@Suppress("unused")
object AstrolabeModule: IAPMModule {
    /**
     * Set only by init(); start() and the resource lookups return early or fall back to empty
     * strings while it is null.
     */
    private var context: Application?= null
    /**
     * Becomes true only after Astrolabe.init and the plugin manager start have both returned, so a
     * call that exits early or throws can be retried.
     */
    private var isStart = false
    private var comboExternContext:IComboExternContext? = null
    private var appId: String? = null
    private var appSecret: String? = null
    private var appVersion: String? = null
    private var symbolId: String? = null
    private var area: Astrolabe.AREA? = null
    private var compileType: Astrolabe.CompileType? = null
    /**
     * Set only while parsing logback_config in start(), then passed into ConfigParams as the
     * retrieve switch.
     */
    private var accEnabled = false
    private var useDeviceName = false

    // FPS 配置，由 start() 写入，可能被其他线程读取
    @Volatile private var isFPSMonitorEnabled = false
    /**
     * Read only when the FPSPlugin is first constructed, so changing it after creation has no
     * effect on the existing plugin.
     */
    @Volatile private var fpsReportIntervalMinutes = 3
    @Volatile private var fpsPriority = 0
    /**
     * Null until getOrCreateFPSPlugin() first runs; after that, every FPS call reuses this one
     * instance.
     */
    @Volatile private var fpsPlugin: FPSPlugin? = null

    /**
     * Needs init() first: without a context every resource value is "", and without the extern
     * context the channel string becomes the literal text null.
     */
    fun initConfig(version: String?, sId: String?, aid: String?, uid: String?, userDeviceId: String?, useDeviceName: Boolean) {
        appVersion = version
        symbolId = sId
        appId = getAPMComboConfigValue("symbol_upload_plugin_appId")
        appSecret = getAPMComboConfigValue("symbol_upload_plugin_appSecret")
        // Only the exact value "cn" selects CN; a missing resource ("") or any other value selects
        // OS.
        area = if (getAPMComboConfigValue("symbol_upload_plugin_area") == "cn") Astrolabe.AREA.CN else Astrolabe.AREA.OS
        compileType = if (getAPMComboConfigValue("symbol_upload_plugin_env") == "debug") Astrolabe.CompileType.DEBUG else Astrolabe.CompileType.RELEASE
        Astrolabe.setChannel("${comboExternContext?.getComboChannelId()}")
        this.useDeviceName = useDeviceName
        // Null or empty ids are skipped, so a value already set in Astrolabe is kept rather than
        // cleared.
        if (!aid.isNullOrEmpty()) {
            Astrolabe.setAccountId(aid)
        }
        if (!uid.isNullOrEmpty()) {
            Astrolabe.setUserId(uid)
        }
        if (!userDeviceId.isNullOrEmpty()) {
            Astrolabe.setUserDeviceId(userDeviceId)
        }
    }

    fun start(param: String?) {
        if (isStart) {
            return
        }
        // Returning before isStart is set lets a later start() succeed once init() has supplied
        // the context.
        context ?: return
        // A null param is parsed as "". If parsing throws, config is null and every plugin flag
        // below reads as off, but Astrolabe is still initialized with no plugins.
        val config = try {
            JSONHelper.fromJSON(param ?: "", APMPluginConfig::class.java)?.also {
                it.logback_config?.also { logbackConfig -> accEnabled = logbackConfig.enable_retrieve }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // These are written before the Builder runs so that getOrCreateFPSPlugin() below builds
        // the plugin with this run's interval and priority.
        isFPSMonitorEnabled = config?.fps_monitor == true
        fpsReportIntervalMinutes = config?.fps_monitor_config?.report_interval_minutes ?: 3
        // Only the string "1" gives priority 1; absent or any other value gives 0.
        fpsPriority = if (config?.fps_monitor_config?.priority == "1") 1 else 0
        // If initConfig() never ran, area falls back to CN here, whereas initConfig() itself falls
        // back to OS.
        val params = Astrolabe.ConfigParams(appId ?: "", appSecret ?: "", appVersion ?: "", compileType ?: Astrolabe.CompileType.RELEASE, area ?: Astrolabe.AREA.CN,
            symbolId ?: "", accEnabled, useDeviceName)
        Astrolabe.Builder(params).apply {
            if (config?.crash == true) {
                // The plugin manager may return null, for example when it cannot build the plugin;
                // a null is not added.
                AstrolabePluginManager.buildCrashPlugin(config.anr, config.crash_config)?.also { addPlugin(it) }
            }
            if (config?.gamelog == true) {
                AstrolabePluginManager.buildGameLogPlugin()?.also { addPlugin(it) }
            }
            if (config?.block == true) {
                AstrolabePluginManager.buildBlockPlugin(config.block_arm64_fp_enable, config.monitor_type)?.also { addPlugin(it) }
            }
            if (config?.oom == true) {
                AstrolabePluginManager.buildOOMPlugin(config.oom_loop_interval)?.also { addPlugin(it) }
            }
            // Logback needs both the flag and a non-null logback_config; the flag alone adds
            // nothing.
            if (config?.logback == true) {
                val logbackConfig = config.logback_config
                if (logbackConfig != null) {
                    AstrolabePluginManager.buildLogbackPlugin(logbackConfig)?.also { addPlugin(it) }
                }
            }
            // The replay switch registers two plugins, replay and battle log, together.
            if (config?.replay == true) {
                // add replay plugin
                addPlugin(ReplayPlugin())
                addPlugin(BattleLogPlugin())
            }
            // Memory Plugin：仅在配置开启时启用
            if (config?.memory == true) {
                addPlugin(buildMemoryPlugin())
            }
            // FPS Plugin：仅在开关打开时才注册到 Astrolabe
            if (isFPSMonitorEnabled) {
                // Registers the shared instance, so the fps* methods later act on the plugin
                // Astrolabe is running.
                addPlugin(getOrCreateFPSPlugin())
            }
        }.also {
            Astrolabe.init(context!!, it)
        }
        // Runs after Astrolabe.init so the manager starts against an initialized SDK.
        AstrolabePluginManager.start()
        isStart = true

        // Posted only after start completes; a failure is just logged and does not undo the start.
        if (isFPSMonitorEnabled) {
            try {
                com.landaren.astrolabe.core.APMNotificationBridge.post(
                    "fps_monitor_enabled", emptyMap()
                )
            } catch (e: Exception) {
                android.util.Log.e("AstrolabeModule", "post fps_monitor_enabled error: ${e.message}")
            }
        }
    }

    /**
     * priority is mapped to a boolean: 0 gives true, any other value (e.g. 1) gives false. A bad
     * outer JSON is caught and the report is dropped, but the dataJson parse inside also() is not
     * wrapped and its exceptions reach the caller.
     */
    fun gamelogReport(param: String) {
        val gamelogParam: GameLogReportParam? = try {
            JSONHelper.fromJSON(param,GameLogReportParam::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        gamelogParam?.also {
            AstrolabePluginManager.gamelogReport(it.logType?: "", it.stackTrace ?: "", it.title ?: "",
                it.priority == 0, JSONHelper.fromJSON(it.dataJson ?:"",object : TypeToken<Map<String, String>>() {}.type))
        }
    }

    /**
     * Same pattern as gamelogReport: outer parse errors drop the report, while the dataJson map is
     * parsed outside the try.
     */
    fun blockReport(param: String) {

        val blockReportParam : BlockReportParam? = try {
            JSONHelper.fromJSON(param,BlockReportParam::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        blockReportParam?.also {
            AstrolabePluginManager.blockReport(it.threadId, it.dmpFlag, it.threadTag, it.duration, it.timestamp,
                JSONHelper.fromJSON(it.dataJson ?: "",object : TypeToken<Map<String, String>>() {}.type))
        }
    }

    fun crashInJava(param: String) {
      // Throws on the calling thread with param as the message; nothing here catches it.
      throw RuntimeException(param)
    }

    fun makeANR(param : String) {
        // Blocks the calling thread for 10 seconds; on the main thread this exceeds Android's
        // input ANR timeout.
        Thread.sleep(10_000)
    }

    /**
     * Only null is ignored here; unlike initConfig(), an empty string is passed on.
     */
    fun setAid(id: String?) {
        if (id == null) {
            return
        }
        Astrolabe.setAccountId(id)
    }

    fun setUid(id: String?) {
        if (id == null) {
            return
        }
        Astrolabe.setUserId(id)
    }

    fun setUserDeviceId(id: String?) {
        if (id == null) {
            return
        }
        Astrolabe.setUserDeviceId(id)
    }

    fun setServerId(id: String?) {
        if (id == null) {
            return
        }
        // The server id is stored as the Astrolabe region, the same field onGameEnter() sets.
        Astrolabe.setRegion(id)
    }

    /**
     * 设置自定义 Key-Value 标签。
     * value 为 null 时以空字符串传入。
     */
    fun setCustomKey(key: String?, value: Any?) {
        // value 为 null 时转为空字符串
        val strValue = value?.toString().orEmpty()
        // A null key is forwarded unchanged; only the value is normalized.
        AstrolabePluginManager.setCustomData(key, strValue)
    }

    fun deleteUnsentReports() {
        AstrolabePluginManager.deleteUnsentReports()
    }

    /**
     * Must run before initConfig() and start(), which both depend on the context and extern
     * context stored here.
     */
    override fun init(context: Application, comboExternContext: IComboExternContext) {
        this.context = context
        this.comboExternContext = comboExternContext
        // The game log module receives the same extern context so it can use it independently.
        APMGameLogModule.comboExternContext = comboExternContext
        // At the Application's start, so the activities the game opens before apm_start are counted.
        BaseUtils.init(context)
    }

    override fun onGameInitStart() {
    }

    override fun onGameInitSuccess() {
    }

    override fun onGameEnter(userId: String, region: String) {
        // Each game entry overwrites the region set earlier by setServerId().
        Astrolabe.setRegion(region)
    }

    override fun onGameExit() {
    }

    override fun onGameReconnection() {
    }

    override fun setLanguage(lang: String) {
    }

    override fun setEnvironment(env: Int) {
    }

    /**
     * A non-numeric string, e.g. "abc", throws NumberFormatException; that and any error from
     * fromValue are printed and ignored, so the setting stays unchanged. "2" is passed as 2.
     */
    fun setLrsag(lrsagString: String) {
        try {
            val lrsag = lrsagString.toInt()
            Astrolabe.setLrsag(Astrolabe.FTC_LRSAG.fromValue(lrsag))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same parsing and error handling as setLrsag, applied to the FTC switch.
     */
    fun setFtcSwitch(ftcSwitchString: String) {
        try {
            val ftcSwitch = ftcSwitchString.toInt()
            Astrolabe.setFtcSwitch(Astrolabe.FTC_SWITCH.fromValue(ftcSwitch))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setCustomData(data: String) {
        Astrolabe.setCustomData(data)
    }

    fun setBoxConfig(json: String) {
        Astrolabe.setBoxConfig(json)
    }

    /**
     * Replies to the caller's callback slot with code -10 and a message naming the missing
     * function; it does nothing when init() has not run.
     */
    fun dealCallbackFunctionNotFound(index: Int, functionName: String) {
        val externContext = comboExternContext ?: return
        externContext.newCallBack(index, functionName).callback(-10, "no such method: $functionName found in combo.")
    }

    /**
     * Sends a success reply tagged "apm" with an empty payload to the given callback slot.
     */
    fun callbackMethod(index: Int, functionName: String) {
        val externContext = comboExternContext ?: return
        externContext.newCallBack(index, functionName).callbackSuccess("apm", "")
    }

    fun isLastLaunchCrashed(): Boolean {
        // Returns false when Astrolabe is not initialized or the crash plugin was not enabled in
        // start().
        return Astrolabe.getAPM()?.getPlugin(CrashPlugin::class.java)?.isLastLaunchCrashed() ?: false
    }

    private fun getAPMConfigValue(key:String): String {
        // Reads from the extern context's own config rather than from Android resources, returning
        // "" when there is no context.
        val config = comboExternContext?.getSelfConfig() ?: return ""
        return config.optString(key) ?: ""
    }

    private fun buildMemoryPlugin(): MemoryPlugin {
        // Uses MemoryConfig defaults; start() calls this once per successful start.
        val config = MemoryConfig.Builder()
            .build()
        return MemoryPlugin(config)
    }

    private fun getAPMComboConfigValue(key:String): String {
        try {
            context?.let { context ->
                val id = context.resources.getIdentifier(key,"string",context.packageName.toString())
                return context.resources.getString(id)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * FPS 场景开始。
     * @param scene 场景名
     * @param qualityLevel 画质等级
     */
    fun fpsSceneBegin(scene: String, qualityLevel: String) {
        // isFPSMonitorEnabled is set only in start(), so FPS calls made before start() are
        // silently ignored.
        if (!isFPSMonitorEnabled) return
        try {
            getOrCreateFPSPlugin().sceneBegin(scene, qualityLevel)
        } catch (e: Exception) {
            android.util.Log.e("AstrolabeModule", "fpsSceneBegin error: ${e.message}")
        }
    }

    /**
     * FPS 场景结束。
     */
    fun fpsSceneEnd() {
        if (!isFPSMonitorEnabled) return
        try {
            getOrCreateFPSPlugin().sceneEnd()
        } catch (e: Exception) {
            android.util.Log.e("AstrolabeModule", "fpsSceneEnd error: ${e.message}")
        }
    }

    /**
     * 设置 FPS 插件的 custom_data。
     * @param params 自定义数据
     */
    fun fpsSetCustomData(params: String) {
        if (!isFPSMonitorEnabled) return
        try {
            getOrCreateFPSPlugin().setCustomData(params)
        } catch (e: Exception) {
            android.util.Log.e("AstrolabeModule", "fpsSetCustomData error: ${e.message}")
        }
    }

    /**
     * 查询当前 FPS。
     * 返回 -1 表示未开启 FPS 监控或查询出错。
     */
    fun fpsGetCurrentFps(): Int {
        // -1 covers both monitoring disabled and a failed query, so callers cannot tell the two
        // apart.
        if (!isFPSMonitorEnabled) return -1
        return try {
            getOrCreateFPSPlugin().getCurrentFps()
        } catch (e: Exception) {
            android.util.Log.e("AstrolabeModule", "fpsGetCurrentFps error: ${e.message}")
            -1
        }
    }

    /**
     * 手动注入本帧渲染耗时（毫秒）。
     *
     * @param frameTimeMs 本帧渲染耗时（毫秒）
     */
    fun fpsOnFrameTime(frameTimeMs: Double) {
        if (!isFPSMonitorEnabled) return
        try {
            getOrCreateFPSPlugin().onFrameTime(frameTimeMs)
        } catch (e: Exception) {
            android.util.Log.e("AstrolabeModule", "fpsOnFrameTime error: ${e.message}")
        }
    }

    /**
     * 启用卡顿截图通知。
     *
     * @param minIntervalSec 通知最小间隔（秒）
     */
    fun fpsEnableJankScreenshot(minIntervalSec: Long) {
        // The interval is passed to the plugin in seconds; any failure is only logged.
        if (!isFPSMonitorEnabled) return
        try {
            getOrCreateFPSPlugin().enableJankNotification(minIntervalSec)
            android.util.Log.i(
                "AstrolabeModule",
                "fpsEnableJankScreenshot: jank notification enabled (interval=${minIntervalSec}s)"
            )
        } catch (e: Exception) {
            android.util.Log.e("AstrolabeModule", "fpsEnableJankScreenshot error: ${e.message}")
        }
    }

    /**
     * 关闭卡顿截图通知。
     */
    fun fpsDisableJankScreenshot() {
        if (!isFPSMonitorEnabled) return
        try {
            getOrCreateFPSPlugin().disableJankNotification()
            android.util.Log.i("AstrolabeModule", "fpsDisableJankScreenshot: jank notification disabled")
        } catch (e: Exception) {
            android.util.Log.e("AstrolabeModule", "fpsDisableJankScreenshot error: ${e.message}")
        }
    }

    /**
     * Base64 截图上传方法。
     *
     * @param params JSON 字符串 {"report_id":"...", "timestamp_sec":1234567890, "base64_data":"..."}
     */
    fun fpsUploadScreenshot(params: String) {
        if (!isFPSMonitorEnabled) return
        // Malformed JSON throws JSONException, which is caught and logged below.
        try {
            val json = org.json.JSONObject(params)
            val reportId = json.optString("report_id", "")
            // A missing timestamp defaults to 0; it is not validated.
            val timestampSec = json.optLong("timestamp_sec", 0L)
            val base64Data = json.optString("base64_data", "")
            // Both report_id and base64_data are required; an empty value for either skips the
            // upload with a warning.
            if (reportId.isEmpty() || base64Data.isEmpty()) {
                android.util.Log.w("AstrolabeModule", "fpsUploadScreenshot: missing params")
                return
            }
            getOrCreateFPSPlugin().uploadScreenshot(reportId, timestampSec, base64Data)
        } catch (e: Exception) {
            android.util.Log.e("AstrolabeModule", "fpsUploadScreenshot error: ${e.message}")
        }
    }

    /**
     * 双重检查懒加载 FPSPlugin 单例。
     */
    private fun getOrCreateFPSPlugin(): FPSPlugin {
        // The volatile read is the lock-free fast path; the second check inside the lock stops two
        // threads from each creating a plugin. Interval and priority are captured at creation.
        fpsPlugin?.let { return it }
        synchronized(this) {
            fpsPlugin?.let { return it }
            val plugin = FPSPlugin(
                FPSPluginConfig(
                    fpsReportIntervalMinutes,
                    fpsPriority
                )
            )
            fpsPlugin = plugin
            return plugin
        }
    }
}
