/*
 * Collects frame-rate and jank data for one match at a time from frame intervals the game passes
 * in, and uploads them in batches as JSON through ShenHeManager. sceneBegin resets the buffers and
 * starts a periodic report timer. onFrameTime counts frames into one-second buckets on a monotonic
 * clock and runs a three-frame spike detector. flushBatch swaps the buffers out under bufferLock
 * and sends separate fps, jank and big_jank records. Activity lifecycle callbacks call onPause,
 * which flushes, and onResume, which fills the missed seconds with -1 markers. Scene transitions
 * run on the main thread through runOnMainThreadSync, while frames may arrive from any thread, so
 * buffer state is guarded by bufferLock and custom data by its own monitor.
 */
package com.landaren.astrolabe.fps_plugin

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.landaren.astrolabe.core.APMNotificationBridge
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.event.AppInfo
import com.landaren.astrolabe.core.event.DeviceInfo
import com.landaren.astrolabe.core.event.IServiceInfo
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.log.getLog
import com.landaren.astrolabe.shenhe.ShenHeConfig
import com.landaren.astrolabe.shenhe.ShenHeManager
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.utils.getLocalTimestamp

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * FPS Plugin — 帧率 & 卡顿采集插件
 *
 * 按对局粒度采集帧率与卡顿数据，支持后台时间段填充与截图关联上传。
 *
 * 使用方式：
 * ```
 * // 对局开始
 * fpsPlugin.sceneBegin("battle", "high")
 *
 * // 游戏主循环中
 * fpsPlugin.onFrameTime(deltaTimeMs)
 *
 * // 对局结束
 * fpsPlugin.sceneEnd()
 * ```
 */
class FPSPlugin(private val config: FPSPluginConfig) : BasePlugin<ACCBaseConfig>() {

    /**
     * The jank thresholds are absolute frame times in milliseconds, and detectJankLocked checks
     * them only after a frame has already exceeded twice the recent window average.
     */
    companion object {
        const val PLUGIN_ID = 1011
        const val PLUGIN_NAME = "FPSPlugin"
        const val BUSINESS_ID = "fps_plugin"
        private const val TAG = "FPSPlugin"

        // 卡顿检测阈值
        private const val JANK_THRESHOLD_MS = 83.33
        /**
         * Frames above this are recorded as big jank rather than jank. The same value caps every
         * entry written into the sliding window.
         */
        private const val BIG_JANK_THRESHOLD_MS = 1000.0 / 8  // 125ms
        /**
         * The spike detector compares each frame against the average of the previous three
         * accepted frame times.
         */
        private const val JANK_WINDOW_SIZE = 3

        // 防抖动时间（毫秒）
        private const val DEBOUNCE_MS = 100L

        // 主线程同步阻塞超时时间（毫秒）
        private const val MAIN_THREAD_SYNC_TIMEOUT_MS = 3000L

        // 自定义数据限制
        private const val MAX_CUSTOM_DATA_ENTRIES = 50
        /**
         * These limits are enforced in setCustomData. A new key is dropped once 50 keys exist,
         * while an existing key can always be overwritten.
         */
        private const val MAX_CUSTOM_DATA_VALUE_LENGTH = 1024

        // 时钟跳变阈值：单调时钟跨度超过此值（秒）时视为跳变并重置时基
        private const val MAX_CLOCK_JUMP_SECONDS = 10L

        // 大跳变重置时允许的最大额外帧时间（秒），用于避免误清洗长帧
        private const val CLOCK_JUMP_FRAME_GAP_TOLERANCE_SECONDS = 2.0

        // 后台时间段填充标记（非有效 FPS 值）
        private const val BACKGROUND_MARKER = -1

        // 事件类型
        private const val TYPE_FPS = "fps"
        private const val TYPE_JANK = "jank"
        private const val TYPE_BIG_JANK = "big_jank"
    }

    override fun getID(): Int = PLUGIN_ID
    override fun getNAME(): String = PLUGIN_NAME
    override fun getVERSION(): String = "1.0.0"

    // --- 场景状态 ---
    private var matchId: String = ""
    private var scene: String = ""
    private var qualityLevel: String = ""
    private var matchStartTime: Long = 0L
    /**
     * Read without a lock by onFrameTime on any thread, and written only inside main-thread scene
     * and lifecycle transitions or in the test helpers.
     */
    @Volatile private var sceneActive: Boolean = false
    @Volatile private var isPaused: Boolean = false
    /**
     * Set by onResume, and by sceneBegin when it starts while paused. processFrameTime drops the
     * next frame and clears this flag.
     */
    @Volatile private var isFirstFrameAfterResume: Boolean = false

    // --- FPS 采集缓冲区 ---
    // reportStartTime: 当前采集批次开始的系统时间（秒），用于上报时填充 ReportStartTime
    // batchStartMonotonic: 当前采集批次开始的 nanoTime 单调时间（秒），用于判断是否到达发送时间
    // currentSecondBoundary: 当前时间窗口的起始单调时间（秒），每秒翻转一次
    private var reportStartTime: Long = 0L
    /**
     * fillBackgroundGap compares its cursor against this value to know how many seconds remain
     * before the current batch reaches the report interval.
     */
    private var batchStartMonotonic: Long = 0L
    /**
     * A value of 0 means no time base yet. guardClockJumpLocked then adopts the first frame's
     * second instead of treating the jump from 0 as a clock jump.
     */
    @Volatile private var currentSecondBoundary: Long = 0L
    private var currentSecondFrameCount: Int = 0
    // 锁：保护 fpsSamples、jankTimes、bigJankTimes、imagesMap 的复合操作（flushBatch），
    // 以及 reportStartTime、currentSecondFrameCount 等关键状态的读写，
    // 防止其他线程调用 onFrameTime() 时与主线程的 flushBatch() 产生数据竞争。
    private val bufferLock = ReentrantLock()
    /**
     * flushBatch replaces this list instead of clearing it, so the old list can be encoded outside
     * the lock while frames keep writing into a fresh one.
     */
    private var fpsSamples: MutableList<Int> = ArrayList()

    // --- 卡顿检测 ---
    private var jankTimes: MutableList<Long> = ArrayList()
    private var bigJankTimes: MutableList<Long> = ArrayList()
    /**
     * jankWindowCount counts up to JANK_WINDOW_SIZE while the window is first filled. After that,
     * jankWindowIndex walks the ring 0, 1, 2, 0 and so on.
     */
    private var jankWindowCount: Int = 0
    private var jankWindowIndex: Int = 0
    private val jankWindow: DoubleArray = DoubleArray(JANK_WINDOW_SIZE)

    // --- 截图关联数据：jank 时间戳 → reportId ---
    // 由 bufferLock 保护。
    private val imagesMap: MutableMap<String, String> = java.util.LinkedHashMap()

    // --- 防抖动 ---
    @Volatile private var lastSceneBeginTimeMs: Long = 0L
    /**
     * These hold elapsedRealtime values in milliseconds. Starting at 0, a first call passes the
     * debounce check whenever the device has been up for more than 100 ms.
     */
    @Volatile private var lastSceneEndTimeMs: Long = 0L

    // --- 截图上传配置 ---
    @Volatile private var jankMinIntervalSec: Long = 3L
    /**
     * Wall-clock seconds of the last jank that produced a reportId. Starting at 0, the first
     * detected jank always qualifies for notification.
     */
    @Volatile private var lastJankNotifyTimeSec: Long = 0L
    /**
     * Called as (reportId, wall seconds, isBigJank) on the thread that delivered the frame, after
     * bufferLock has been released. When it is null, no reportIds or image mappings are created.
     */
    @Volatile var jankCallback: ((String, Long, Boolean) -> Unit)? = null

    // --- 自定义数据：键数最多 50，值最长 1024 字符；重复 key 更新不受容量限制 ---
    private val customDataMap: MutableMap<String, String> = java.util.LinkedHashMap()

    /**
     * Both scene transitions and destroy use this, so custom data never carries over into the next
     * match.
     */
    private fun clearCustomData() {
        synchronized(customDataMap) {
            customDataMap.clear()
        }
    }

    // --- 定时上报 ---
    private var reportRunnable: Runnable? = null

    // --- 上报拦截 ---
    // @internal：仅供同模块测试使用，不对外暴露
    internal var reportInterceptor: ((JSONObject) -> Unit)? = null

    // --- 主线程 Handler ---
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Kept so destroy can unregister the same callback instance it registered.
     */
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    /**
     * If context is null, nothing is registered: there is no ShenHe business and no lifecycle
     * listener. onPause and onResume must then be called by hand.
     */
    override fun init() {
        val ctx = context ?: return

        // 注册神鹤 SDK
        val shenHeConfig = ShenHeConfig.Builder().apply {
            setArea(Astrolabe.getInternalArea().value)
            setShenheReportSizeLimit(Params.App.isShenheReportSizeLimit())
            // The upload endpoint is derived from the same internal area that is passed to
            // setArea, so both always refer to one environment.
            setReportUrl(IServiceInfo.switchEnv(Astrolabe.getInternalArea().value) + "apm/dataUpload")
            setDbMaxCount(2000)
            setReportSize(10)
            setMemoryCacheSize(30)
            setTimeInterval(6000L)
            setExpiredTime(7L to TimeUnit.DAYS)
        }.build()
        ShenHeManager.getInstance().add(ctx, BUSINESS_ID, shenHeConfig)

        // 注册生命周期监听：应用退到后台/从后台返回时自动暂停/恢复
        lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            // The app-wide foreground check makes moving between the app's own activities a no-op.
            // onResume also returns unless a scene is active and paused.
            override fun onActivityStarted(activity: Activity) {
                if (BaseUtils.isApplicationForeground()) onResume()
            }
            override fun onActivityStopped(activity: Activity) {
                if (!BaseUtils.isApplicationForeground()) onPause()
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
        }
        // The double-bang cannot fail here because the property was assigned on the preceding
        // statement.
        BaseUtils.registerActivityLifecycleCallbacks(lifecycleCallbacks!!)

        getLog().i(TAG, "FPSPlugin init, reportInterval=${config.reportIntervalMinutes}min")
    }

    override fun start() {
        // 当前插件为场景驱动，不需要在 start 中自动开始采集
    }

    override fun stop() {
    }

    /**
     * Discards buffered samples and jank times without uploading them. It runs on the calling
     * thread rather than being posted to the main thread.
     */
    override fun destroy() {
        sceneActive = false
        isPaused = false
        stopCollection()
        stopReportTimer()
        // 清理缓冲区，但不执行 flushBatch 上报。
        bufferLock.withLock {
            fpsSamples.clear()
            jankTimes.clear()
            bigJankTimes.clear()
            currentSecondFrameCount = 0
            reportStartTime = 0L
            batchStartMonotonic = 0L
        }
        // 清理自定义数据
        clearCustomData()
        // 注销生命周期监听
        lifecycleCallbacks?.let { BaseUtils.unregisterActivityLifecycleCallbacks(it) }
        lifecycleCallbacks = null
        // 重置运行时状态，避免实例复用时残留旧数据
        lastSettledFps = -1
        currentSecondBoundary = 0L
        jankWindowCount = 0
        jankWindowIndex = 0
    }

    /**
     * Ignores the supplied data and always installs a default ACCBaseConfig.
     */
    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        setAccConfig(ACCBaseConfig())
        return accConfig!!
    }

    // ========== 三个核心 API ==========

    /**
     * [ClientAPI] 对局开始
     * 在主线程同步执行；若上一对局尚未结束，先按异常结束上报当前批次。
     * 防抖动：100ms 内重复调用被过滤
     */
    fun sceneBegin(sceneName: String, qualityLevelValue: String) {
        // The body runs on the main thread. If the main thread does not start it within 3000 ms,
        // the begin is skipped entirely and only a log line records it.
        runOnMainThreadSync {
            // 防抖动（单调时钟，毫秒）
            val nowMs = SystemClock.elapsedRealtime()
            // For example, a begin at 5000 ms followed by another at 5050 ms gives 50 < 100, so
            // the second call is ignored and the first scene stays current.
            if (nowMs - lastSceneBeginTimeMs < DEBOUNCE_MS) {
                getLog().i(TAG, "SceneBegin ignored: debounce")
                return@runOnMainThreadSync
            }
            lastSceneBeginTimeMs = nowMs

            // 隐式 sceneEnd：若上一场景未正常结束，先上报当前批次
            if (sceneActive) {
                getLog().i(TAG, "Implicit SceneEnd for scene: $scene")
                // The abnormal flag makes buildBasePluginData write MatchEndTime 0 for the
                // unfinished match before its state is overwritten below.
                flushBatch(isSceneEnd = true, isAbnormal = true)
                stopCollection()
                stopReportTimer()
                clearCustomData()
            }

            // 生成新的对局 ID
            val newMatchId = Device.App.getReportId()
            val newStartSec = systemTimeSec()
            val newNowSec = nanoTimeProvider() / 1_000_000_000L
            // Captured once so the buffer setup, the first-frame flag and the timer start all
            // agree on the pause state as it was at this moment.
            val startPaused = isPaused

            // 无论是否暂停都先初始化采集缓冲区，确保暂停态下的时间基准正确，
            // 后续 fillBackgroundGap 填充的后台秒连续。
            bufferLock.withLock {
                fpsSamples.clear()
                jankTimes.clear()
                bigJankTimes.clear()
                // reportStartTime is wall-clock and used only for output fields.
                // batchStartMonotonic and currentSecondBoundary are monotonic and drive bucketing
                // and interval math.
                reportStartTime = newStartSec
                batchStartMonotonic = newNowSec
                currentSecondBoundary = newNowSec
                currentSecondFrameCount = 0
                jankWindowCount = 0
                jankWindowIndex = 0
            }

            // 记录对局基本信息
            matchId = newMatchId
            scene = sceneName
            qualityLevel = qualityLevelValue
            matchStartTime = newStartSec
            // When the scene begins while backgrounded, the first frame after the later resume is
            // discarded, matching what onResume itself does.
            isFirstFrameAfterResume = startPaused
            // 暂停态下也标记场景活跃，后续 onResume() 会自动恢复采集并填充后台时间段
            sceneActive = true

            // 暂停态下不启动采集和上报定时器
            if (!startPaused) {
                // Only when not paused. Otherwise onResume starts the collection and the timer
                // once the app returns to the foreground.
                startCollection()
                startReportTimer()
            }

            getLog().i(TAG, "SceneBegin: scene=$scene, quality=$qualityLevel, matchId=$matchId")
        }
    }

    /**
     * [ClientAPI] 对局结束
     * 在主线程同步执行，上报本批次剩余数据并结束当前场景
     * 防抖动：100ms 内重复调用被过滤
     */
    fun sceneEnd() {
        // The active-scene check comes before the debounce, so redundant ends with no scene
        // running do not refresh lastSceneEndTimeMs.
        runOnMainThreadSync {
            if (!sceneActive) {
                getLog().i(TAG, "SceneEnd ignored: no active scene")
                return@runOnMainThreadSync
            }

            // 防抖动（单调时钟，毫秒）
            val nowMs = SystemClock.elapsedRealtime()
            if (nowMs - lastSceneEndTimeMs < DEBOUNCE_MS) {
                getLog().i(TAG, "SceneEnd ignored: debounce")
                return@runOnMainThreadSync
            }
            lastSceneEndTimeMs = nowMs

            // 先 flush 当前批次（isSceneEnd=true，携带 MatchEndTime）
            flushBatch(isSceneEnd = true, isAbnormal = false)
            stopCollection()
            stopReportTimer()
            sceneActive = false

            // 清理当前对局的自定义数据，避免带入下一场景
            clearCustomData()

            // 清理 imagesMap，防止下一场景引用已发送的截图
            bufferLock.withLock {
                // flushBatch has already cleared the map. This second clear under the lock also
                // drops any mapping added by a frame that slipped in before sceneActive became
                // false.
                imagesMap.clear()
            }

            getLog().i(TAG, "SceneEnd: matchId=$matchId")
        }
    }

    /**
     * [ClientAPI] 设置自定义数据
     * jsonString 为 JSON 字符串格式
     * 同名 key 会覆盖已有值
     * 限制：键数最多 50，值最长 1024 字符
     */
    fun setCustomData(jsonString: String) {
        // Any exception, such as malformed JSON from the JSONObject constructor, is logged and
        // leaves the existing custom data untouched.
        try {
            val json = JSONObject(jsonString)
            val keys = json.keys()
            val skippedKeys = mutableListOf<String>()
            var entriesTruncated = false

            // 使用 customDataMap 自身作为锁，避免并发修改
            synchronized(customDataMap) {
                while (keys.hasNext()) {
                    val key = keys.next()
                    // 已存在的 key 允许覆盖，不受 50 条容量限制
                    if (!customDataMap.containsKey(key) && customDataMap.size >= MAX_CUSTOM_DATA_ENTRIES) {
                        skippedKeys.add(key)
                        continue
                    }
                    // optString turns non-string values into their string form, so nested objects
                    // and numbers are stored as text.
                    val value = json.optString(key, "")
                    if (value.length > MAX_CUSTOM_DATA_VALUE_LENGTH) {
                        entriesTruncated = true
                    }
                    // A 2000-character value is stored as its first 1024 characters, and one log
                    // line notes that truncation happened.
                    customDataMap[key] = value.take(MAX_CUSTOM_DATA_VALUE_LENGTH)
                }
            }

            if (skippedKeys.isNotEmpty()) {
                getLog().i(TAG, "SetCustomData: capacity reached ($MAX_CUSTOM_DATA_ENTRIES), dropped keys: ${skippedKeys.joinToString()}")
            }
            if (entriesTruncated) {
                getLog().i(TAG, "SetCustomData: value length exceeded, truncated to $MAX_CUSTOM_DATA_VALUE_LENGTH chars")
            }
        } catch (e: Throwable) {
            getLog().i(TAG, "SetCustomData: invalid JSON: ${e.message}")
        }
    }

    // ========== 生命周期感知 ==========

    /**
     * [MainThread] 程序暂停（切后台）
     * 拆分时间段，强制上报当前数据，暂停采集
     */
    fun onPause() {
        // 场景不活跃时无需处理
        if (!sceneActive || isPaused) return
        // The unlocked pre-check avoids blocking on the main thread when there is nothing to do.
        // The check is repeated inside, because another transition may have run in between.
        runOnMainThreadSync {
            if (!sceneActive || isPaused) return@runOnMainThreadSync
            isPaused = true
            stopCollection()
            stopReportTimer()
            // 立即上报当前数据
            flushBatch(isSceneEnd = false, isAbnormal = false)
            getLog().i(TAG, "OnPause")
        }
    }

    /**
     * [MainThread] 程序恢复（切回前台）
     * 用后台标记填补后台时间段，恢复采集
     */
    fun onResume() {
        // 非暂停态或场景不活跃时无需处理
        if (!sceneActive || !isPaused) return
        // Like onPause, it checks once before hopping to the main thread and again after.
        runOnMainThreadSync {
            if (!sceneActive || !isPaused) return@runOnMainThreadSync

            val nowNs = nanoTimeProvider()
            val nowSec = nowNs / 1_000_000_000L
            // Counted in whole monotonic seconds since the open bucket. For example, boundary 100
            // and now 130 give gap 30, and a negative difference becomes 0.
            val gap = (nowSec - currentSecondBoundary).toInt().coerceAtLeast(0)

            // 保存最后一个未完成秒的数据
            bufferLock.withLock {
                // The open second becomes a sample only if it has frames. With boundary 100, 40
                // frames and now 130, sample 40 is added, the boundary moves to 101, and 29
                // background markers then cover 101 to 129.
                if (gap > 0 && currentSecondFrameCount > 0) {
                    fpsSamples.add(currentSecondFrameCount)
                    currentSecondBoundary++
                    currentSecondFrameCount = 0
                }
            }
            // 在锁外填充后台时间段（内部按批次 flush）
            fillBackgroundGap(currentSecondBoundary, nowSec)
            // After fillBackgroundGap has written the markers, the detector window is emptied so
            // frame times from before the pause do not feed the spike average, and bucketing
            // restarts at the current second.
            bufferLock.withLock {
                jankWindowCount = 0
                jankWindowIndex = 0
                currentSecondFrameCount = 0
                currentSecondBoundary = nowSec
            }
            // 恢复前台后的第一帧会被丢弃
            isFirstFrameAfterResume = true

            // Cleared only after the buffers are reset, so frames arriving meanwhile are still
            // dropped by onFrameTime instead of landing in stale buckets.
            isPaused = false
            startCollection()
            startReportTimer()
            getLog().i(TAG, "OnResume: gap=${gap}s")
        }
    }

    // ========== FPS 采集 ==========

    /**
     * [AnyThread] 传入帧间隔时间（毫秒）
     * 暂停态/场景未开始时静默丢弃
     */
    fun onFrameTime(frameTimeMs: Double) {
        // 只有在场景活跃且未暂停时才处理帧数据
        if (!sceneActive || isPaused) return
        // sceneActive and isPaused are volatile reads taken without the lock, so a frame racing a
        // transition may still be processed once.
        processFrameTime(frameTimeMs)
    }

    /**
     * Goes straight to processing and skips the active and paused checks that onFrameTime applies.
     */
    internal fun invokeOnFrameTime(frameTimeMs: Double) {
        processFrameTime(frameTimeMs)
    }

    private fun processFrameTime(frameTimeMs: Double) {
        // 恢复前台后的第一帧直接丢弃
        if (isFirstFrameAfterResume) {
            isFirstFrameAfterResume = false
            return
        }

        // This check comes after the first-frame drop, so an invalid first frame after resume
        // still uses up the drop flag.
        if (frameTimeMs <= 0.0 || frameTimeMs.isNaN() || frameTimeMs.isInfinite()) return

        // 使用 nanoTimeProvider 获取单调时钟（纳秒），转换为秒用于时间窗口判断
        val nowSec = nanoTimeProvider() / 1_000_000_000L

        // 墙钟时间（秒）用于 jank 时间戳与回调
        val wallSec = systemTimeSec()
        var jankToNotify: String? = null
        var isBigJankToNotify = false
        bufferLock.withLock {
            // This may call flushBatch while the lock is held. ReentrantLock lets flushBatch take
            // the same lock again on this thread.
            guardClockJumpLocked(nowSec, frameTimeMs)
            // 处理秒边界翻转（跨越多个秒时逐秒结算）
            // 若跨度超过 MAX_CLOCK_JUMP_SECONDS，guardClockJumpLocked 已 flush 并将
            // currentSecondBoundary 对齐到 nowSec，此时 while 循环跳过。
            while (nowSec > currentSecondBoundary) {
                // Every elapsed second is settled, including empty ones. For example, boundary 200
                // with 50 frames and nowSec 203 records 50, 0 and 0, and the current frame opens
                // second 203.
                settleCurrentSecondLocked()
                currentSecondBoundary++
                currentSecondFrameCount = 0
            }

            // 在新的秒窗口内累计当前帧
            currentSecondFrameCount++

            val jankResult = detectJankLocked(frameTimeMs, wallSec)
            // A result exists only when a reportId was generated, which requires a callback and a
            // passed throttle interval. The callback runs after the lock is released.
            if (jankResult != null) {
                jankToNotify = jankResult.first
                isBigJankToNotify = jankResult.second
            }
        }

        // 在锁外回调，避免耗时操作持有锁
        jankToNotify?.let { reportId ->
            jankCallback?.invoke(reportId, wallSec, isBigJankToNotify)
        }
    }

    /**
     * 结算当前秒的帧数据（调用方需持有 bufferLock）
     * 不进行过滤，帧数为 0 的秒同样记录。
     * 负值标记仅由 fillBackgroundGap 用于标识后台填充时段。
     */
    private fun settleCurrentSecondLocked() {
        // Zero-frame seconds are recorded as 0, which keeps them distinct from the -1 background
        // marker.
        fpsSamples.add(currentSecondFrameCount)
        // This is the value getCurrentFps returns. It changes only when a second is settled, not
        // for the partial second in progress.
        lastSettledFps = currentSecondFrameCount
    }

    // --- 最近一次结算的每秒帧数，未结算时为 -1 ---
    @Volatile private var lastSettledFps: Int = -1

    // --- 后台时间段填充 ---
    // 按上报间隔切割填充，批次写满时先 flush 再继续填充下一批次。
    private fun fillBackgroundGap(fromSec: Long, toSec: Long) {
        // The report interval in seconds. For example, a validatedInterval of 5 gives 300.
        val intervalSec = config.validatedInterval * 60
        var cursorSec = fromSec
        while (cursorSec < toSec) {
            val remainingInBatch = bufferLock.withLock {
                // Seconds of the current batch already covered on the monotonic timeline, counted
                // up to the fill cursor.
                val elapsedInBatch = (cursorSec - batchStartMonotonic).toInt()
                (intervalSec - elapsedInBatch).coerceAtLeast(0)
            }
            // If the batch is already full when filling starts, it is flushed first, so background
            // seconds never push a batch past the interval.
            if (remainingInBatch == 0) {
                // 当前批次已满，flush 后重置起点，继续填充下一批次
                flushBatch(isSceneEnd = false, isAbnormal = false, overrideEndTime = syntheticBatchEndTime(cursorSec))
                // flushBatch sets batchStartMonotonic to the real current time. That is overridden
                // here with the cursor so later fills stay on the reconstructed timeline.
                bufferLock.withLock { batchStartMonotonic = cursorSec }
                continue
            }
            // For example, with interval 300, batch start 1000, cursor 1100 and toSec 1500: 200
            // markers are added and the cursor reaches 1300. The batch is flushed, and the next
            // pass adds the last 200 markers.
            val fillCount = minOf((toSec - cursorSec).toInt(), remainingInBatch)
            val reachedBoundary = bufferLock.withLock {
                // 用 BACKGROUND_MARKER 标记后台填充的秒
                val fills = MutableList(fillCount) { BACKGROUND_MARKER }
                fpsSamples.addAll(fills)
                cursorSec += fillCount
                val elapsed = (cursorSec - batchStartMonotonic).toInt()
                elapsed >= intervalSec
            }
            // A batch that is filled exactly at the end of the gap is not flushed here. It is sent
            // by the next timer tick, pause or scene end.
            if (reachedBoundary && cursorSec < toSec) {
                // 到达上报间隔后 flush 当前批次，重置起点，继续填充
                flushBatch(isSceneEnd = false, isAbnormal = false, overrideEndTime = syntheticBatchEndTime(cursorSec))
                bufferLock.withLock {
                    batchStartMonotonic = cursorSec
                }
            }
        }
    }

    /**
     * Maps a monotonic cursor onto the batch's wall-clock timeline. For example, reportStartTime
     * 5000, batch start 1000 and cursor 1300 give 5300.
     */
    private fun syntheticBatchEndTime(cursorSec: Long): Long {
        return bufferLock.withLock { reportStartTime + (cursorSec - batchStartMonotonic) }
    }

    // --- 时钟跳变检测 ---
    // 单调时钟相对当前秒边界出现大幅跳变时（如进程长时间挂起后恢复），
    // 先上报已有数据，再重置帧时间基准。调用方需持有 bufferLock。
    private fun guardClockJumpLocked(nowSec: Long, frameTimeMs: Double) {
        // This branch also runs after destroy, which zeroes the boundary.
        if (currentSecondBoundary == 0L) {
            // 首次帧，初始化时间基准
            currentSecondBoundary = nowSec
            return
        }
        // 只有当跨度超过阈值，且无法用当前帧时间解释时，才判定为时钟跳变。
        val secsDiff = nowSec - currentSecondBoundary
        val actualSecsDiff = secsDiff.toDouble()
        // For example, boundary 100 and now 115 give a diff of 15, above 10. A 500 ms frame allows
        // only 2.5 s, so this is a jump. A 14000 ms frame allows 16 s, so the settle loop records
        // the 15 seconds normally.
        val maxReasonableActualSecs = (frameTimeMs / 1000.0) + CLOCK_JUMP_FRAME_GAP_TOLERANCE_SECONDS
        if (secsDiff > MAX_CLOCK_JUMP_SECONDS && actualSecsDiff > maxReasonableActualSecs) {
            // On a jump, the data already flushed is kept, but the open second's frame count is
            // discarded without being settled, and the detector window restarts.
            getLog().i(TAG, "Large monotonic gap detected, flush and reset boundary from $currentSecondBoundary to $nowSec (delta=${secsDiff}s)")
            // 先 flush 当前缓冲区（保留跳变前的真实帧数据），再重置时基
            flushBatch(isSceneEnd = false, isAbnormal = false)
            // 重置时基并同步清除 FPS 采集状态，避免跳变前后的帧被计入同一秒。
            currentSecondBoundary = nowSec
            currentSecondFrameCount = 0
            jankWindowCount = 0
            jankWindowIndex = 0
        }
    }

    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    /**
     * 在主线程上同步执行 action，调用方最多阻塞 MAIN_THREAD_SYNC_TIMEOUT_MS。
     * 超时或被中断时取消尚未开始的 action。
     *
     * 已在主线程上调用则直接执行 action，避免死锁。
     */
    private fun runOnMainThreadSync(action: () -> Unit) {
        // Calling from the main thread runs the action inline, because posting and then waiting
        // for the same thread would block until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
            return
        }
        val latch = java.util.concurrent.CountDownLatch(1)
        // 超时后置位：主线程稍后执行到此处时跳过 action
        val cancelled = java.util.concurrent.atomic.AtomicBoolean(false)
        mainHandler.post {
            var ok = false
            try {
                // Set by the waiting thread after a timeout or interrupt, so an action that starts
                // late never runs.
                if (cancelled.get()) return@post   // 已超时，跳过执行
                action()
                ok = true
            } catch (e: Throwable) {
                getLog().i(TAG, "runOnMainThreadSync action failed: ${e.message}")
            } finally {
                // 跳过或异常时也递减，避免调用方一直等待到超时
                if (!ok) {
                    latch.countDown()
                }
            }
            latch.countDown()
        }
        try {
            // The flag only stops actions that have not started yet. An action already running on
            // the main thread at timeout finishes normally.
            if (!latch.await(MAIN_THREAD_SYNC_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                // 超时未执行完，标记已取消，阻止主线程稍后再执行 action
                cancelled.set(true)
                getLog().i(TAG, "runOnMainThreadSync timeout, main thread might be blocked")
            }
        } catch (e: InterruptedException) {
            // 标记取消并恢复线程中断标志
            cancelled.set(true)
            // Re-sets the interrupt flag cleared by await, so callers up the stack can still see
            // it.
            Thread.currentThread().interrupt()
            getLog().i(TAG, "runOnMainThreadSync interrupted: ${e.message}")
        }
    }

    // --- 定时上报 ---
    private fun startReportTimer() {
        // Removing the old runnable first keeps a single periodic flush scheduled at any time.
        stopReportTimer()
        val intervalMs = config.validatedInterval * 60 * 1000L

        // 周期上报 Runnable
        val runnable = object : Runnable {
            // It reposts itself even when no scene is active. Only stopReportTimer, called on end,
            // pause and destroy, breaks the cycle.
            override fun run() {
                if (sceneActive) {
                    flushBatch(isSceneEnd = false, isAbnormal = false)
                }
                mainHandler.postDelayed(this, intervalMs)
            }
        }
        reportRunnable = runnable
        // 从已有缓冲区起点计算初始延迟，避免 restart 时重新触发一个完整周期
        val nowSec = systemTimeSec()
        val delayMs = bufferLock.withLock {
            // With an interval of 300000 ms, reportStartTime 1000 and now 1120, elapsed is 120000
            // and the first tick comes after 180000. If the wall clock is behind the start, the
            // full interval is used.
            if (reportStartTime <= 0L) {
                intervalMs
            } else {
                val elapsedMs = (nowSec - reportStartTime).coerceAtLeast(0L) * 1000L
                (intervalMs - elapsedMs).coerceAtLeast(0L)
            }
        }
        mainHandler.postDelayed(runnable, delayMs)
    }

    private fun stopReportTimer() {
        reportRunnable?.let { mainHandler.removeCallbacks(it) }
        reportRunnable = null
    }

    // ========== 数据批量上报 ==========

    /**
     * 刷新当前缓冲区并上报数据，清空缓冲区并重置上报起点
     * @param overrideEndTime 指定的批次结束时间（秒），用于 ReportEndTime；为 null 时读取当前墙钟时间。
     */
    private fun flushBatch(isSceneEnd: Boolean, isAbnormal: Boolean, overrideEndTime: Long? = null) {
        // The end time is read before taking the lock and then becomes the next batch's
        // ReportStartTime.
        val endTime = overrideEndTime ?: systemTimeSec()
        bufferLock.lock()
        val localFps: MutableList<Int>
        val localJank: MutableList<Long>
        val localBigJank: MutableList<Long>
        val localImages: HashMap<String, String>
        val localReportStartTime: Long
        try {
            // The current lists are handed off by reference and fresh ones installed, so JSON
            // building and upload happen outside the lock.
            localFps = fpsSamples
            localJank = jankTimes
            localBigJank = bigJankTimes
            // imagesMap 与 fpsSamples/jankTimes 共享 bufferLock
            localImages = HashMap(imagesMap)
            // The previous start is captured here, because reportStartTime is overwritten a few
            // lines below.
            localReportStartTime = reportStartTime
            fpsSamples = java.util.ArrayList()
            jankTimes = java.util.ArrayList()
            bigJankTimes = java.util.ArrayList()
            imagesMap.clear()
            // Consecutive batches abut exactly, with each start equal to the previous end.
            reportStartTime = endTime
            // 新批次起点使用单调时钟
            batchStartMonotonic = nanoTimeProvider() / 1_000_000_000L
        } finally {
            bufferLock.unlock()
        }
        // 确保 ReportEndTime >= ReportStartTime（墙钟回拨时以 ReportStartTime 兜底）
        val reportEndTime = endTime.coerceAtLeast(localReportStartTime)
        val reportStartTimeVal = localReportStartTime

        // 上报 FPS 数据（有采样数据 或 场景结束时）
        if (localFps.isNotEmpty() || isSceneEnd) {
            // Forcing the record on scene end guarantees MatchEndTime is sent even when the final
            // batch has no samples.
            val pluginData = buildBasePluginData(reportStartTimeVal, reportEndTime, isSceneEnd, isAbnormal, TYPE_FPS)
            // Background seconds appear here as -1, and seconds without frames appear as 0.
            pluginData.put("FPSSamples", JSONArray(localFps))
            reportToShenhe(pluginData)
        }

        // 上报卡顿数据
        if (localJank.isNotEmpty()) {
            // The three types share one batch window, and each is sent as its own report with its
            // own reportId.
            val jankData = buildBasePluginData(reportStartTimeVal, reportEndTime, isSceneEnd, isAbnormal, TYPE_JANK)
            jankData.put("JankCount", localJank.size)
            jankData.put("JankTime", JSONArray(localJank))
            // 附加截图关联数据
            if (localImages.isNotEmpty()) {
                val imagesObj = JSONObject()
                // Only timestamps present in this list are looked up, so jank and big_jank records
                // each carry just their own screenshot mappings, keyed by the decimal timestamp.
                for (ts in localJank) {
                    val reportId = localImages[ts.toString()]
                    if (reportId != null) {
                        imagesObj.put(ts.toString(), reportId)
                    }
                }
                if (imagesObj.length() > 0) {
                    jankData.put("Images", imagesObj)
                }
            }
            reportToShenhe(jankData)
        }

        // 上报严重卡顿数据
        if (localBigJank.isNotEmpty()) {
            val bigJankData = buildBasePluginData(reportStartTimeVal, reportEndTime, isSceneEnd, isAbnormal, TYPE_BIG_JANK)
            bigJankData.put("BigJankCount", localBigJank.size)
            bigJankData.put("BigJankTime", JSONArray(localBigJank))
            // 附加截图关联数据
            if (localImages.isNotEmpty()) {
                val imagesObj = JSONObject()
                for (ts in localBigJank) {
                    val reportId = localImages[ts.toString()]
                    if (reportId != null) {
                        imagesObj.put(ts.toString(), reportId)
                    }
                }
                if (imagesObj.length() > 0) {
                    bigJankData.put("Images", imagesObj)
                }
            }
            reportToShenhe(bigJankData)
        }
    }

    /**
     * Match fields are read without a lock. They are written only in sceneBegin on the main
     * thread, where flushes from scene and lifecycle transitions also run.
     */
    private fun buildBasePluginData(
        reportStartTime: Long,
        reportEndTime: Long,
        isSceneEnd: Boolean,
        isAbnormal: Boolean,
        type: String
    ): JSONObject {
        val data = JSONObject()
        data.put("MatchId", matchId)
        data.put("Scene", scene)
        data.put("MatchStartTime", matchStartTime)
        data.put("Type", type)
        data.put("ReportStartTime", reportStartTime)
        data.put("ReportEndTime", reportEndTime)
        data.put("QualityLevel", qualityLevel)

        // 只有在场景结束时才填充 MatchEndTime；异常结束时为 0
        if (isSceneEnd) {
            // A normal end reports the batch end as MatchEndTime. An implicit end from a new
            // sceneBegin reports 0.
            if (isAbnormal) {
                data.put("MatchEndTime", 0L)
            } else {
                data.put("MatchEndTime", reportEndTime)
            }
        }

        return data
    }

    /**
     * When an interceptor is set, it receives a deep copy made by reparsing the JSON text, and
     * nothing is sent to ShenHe.
     */
    private fun reportToShenhe(pluginData: JSONObject) {
        // 测试拦截点：@internal 仅供同模块测试使用，不对外暴露
        val interceptor = reportInterceptor
        if (interceptor != null) {
            interceptor.invoke(JSONObject(pluginData.toString()))
            return
        }
        // 在锁内创建快照，避免释放锁后 customDataMap 被并发修改
        val customDataCopy: Map<String, String> = synchronized(customDataMap) {
            // The copy is taken under the lock so iteration below cannot race setCustomData or
            // clearCustomData.
            HashMap(customDataMap)
        }
        val customData = if (customDataCopy.isNotEmpty()) {
            JSONObject().apply {
                for ((k, v) in customDataCopy) {
                    put(k, v)
                }
            }
        } else {
            null
        }

        // 构建上报报文
        val reportId = Device.App.getReportId()
        // Each record gets a fresh report id, which also serves as the envelope msgId.
        // OccurTimestamp and LocalTimestamp share one reading.
        val occurTimestamp = getLocalTimestamp()
        val logicContent = JSONObject().apply {
            put("ReportId", reportId)
            put("OccurTimestamp", occurTimestamp)
            put("LocalTimestamp", occurTimestamp)
            put("DeviceInfo", JSONObject(DeviceInfo().getDeviceInfo()))
            put("AppInfo", JSONObject(AppInfo().getAppInfo()))
            put("APMInfo", JSONObject().apply {
                put("SDKVersion", Astrolabe.getSdkVersion())
                put("PluginId", PLUGIN_ID)
                put("PluginName", PLUGIN_NAME)
                put("PluginVersion", getVERSION())
            })
            put("PluginData", pluginData)
            // 自定义数据（可选）
            if (customData != null) {
                put("CustomData", customData)
            }
        }

        // APMReport 构建
        val json = JSONObject().apply {
            // These are fixed envelope identifiers, and eventTime is the wall-clock second sent as
            // a string.
            put("applicationId", 900007)
            put("applicationName", "apm")
            put("msgId", reportId)
            put("eventTime", (System.currentTimeMillis() / 1000).toString())
            put("eventId", 100011)
            put("eventName", "APMReport")
            put("uploadContent", logicContent)
        }

        // isHighPriority comes from the plugin config and applies to every record.
        ShenHeManager.getInstance().report(BUSINESS_ID, json.toString(), config.isHighPriority)
    }

    // ========== 卡顿检测 ==========

    private fun detectJankLocked(frameTimeMs: Double, timestampSec: Long): Pair<String, Boolean>? {
        // 先填满滑动窗口
        if (jankWindowCount < JANK_WINDOW_SIZE) {
            // The first three frames after a scene start, resume or clock jump only fill the
            // window and are never classified.
            jankWindow[jankWindowCount] = frameTimeMs
            jankWindowCount++
            return null
        }

        // 当前帧超过窗口平均帧时间的两倍时视为尖峰
        val avgFt = jankWindow.sum() / JANK_WINDOW_SIZE
        var reportId: String? = null
        var isBigJank = false

        // With a window of 16, 16 and 16, the average is 16. A 100 ms frame exceeds 32 and 83.33,
        // so it is jank. A 130 ms frame exceeds 125, so it is big jank. A 60 ms frame is a spike
        // but below both thresholds, so nothing is recorded.
        if (frameTimeMs > avgFt * 2.0) {
            // Throttling affects only reportId generation and the callback. The jank timestamp is
            // recorded in every case.
            val shouldNotify = timestampSec >= lastJankNotifyTimeSec + jankMinIntervalSec
            val canGenerateId = jankCallback != null && shouldNotify

            if (frameTimeMs > BIG_JANK_THRESHOLD_MS) {
                bigJankTimes.add(timestampSec)
                isBigJank = true
                if (canGenerateId) {
                    reportId = java.util.UUID.randomUUID().toString()
                    imagesMap[timestampSec.toString()] = reportId!!
                    lastJankNotifyTimeSec = timestampSec
                }
            } else if (frameTimeMs > JANK_THRESHOLD_MS) {
                jankTimes.add(timestampSec)
                if (canGenerateId) {
                    reportId = java.util.UUID.randomUUID().toString()
                    imagesMap[timestampSec.toString()] = reportId!!
                    lastJankNotifyTimeSec = timestampSec
                }
            }
        }

        // 以环形方式覆盖窗口中最老的帧时间
        // 写入值上限为 125ms，避免极端尖峰导致检测阈值虚高
        jankWindow[jankWindowIndex] = frameTimeMs.coerceAtMost(BIG_JANK_THRESHOLD_MS)
        // The spike itself enters the window capped at 125. For example, 16, 16 and a 300 ms frame
        // give a next average of about 52.3.
        jankWindowIndex = (jankWindowIndex + 1) % JANK_WINDOW_SIZE

        // A null return covers both no jank and a jank that was recorded but not notified.
        return if (reportId != null) reportId to isBigJank else null
    }

    // ========== 截图关联 ==========

    /**
     * [ClientAPI]
     * 上报与卡顿关联的截图数据
     * 截图的收集需调用方自行完成
     *
     * @param reportId 截图关联 ID
     * @param timestampSec 截图关联的卡顿时间戳
     * @param base64Data 经 base64 编码后的截图 data 串
     */
    fun uploadScreenshot(reportId: String, timestampSec: Long, base64Data: String) {
        // An empty id or empty payload is dropped silently, without a log line.
        if (reportId.isEmpty()) return
        if (base64Data.isEmpty()) return

        // The PluginData OccurTimestamp is the caller's jank timestamp, while the outer
        // OccurTimestamp is the time of this upload.
        val pluginData = JSONObject().apply {
            put("Type", "screenshot")
            put("ReportId", reportId)
            put("OccurTimestamp", timestampSec)
        }
        // 截图上报不附加自定义数据
        synchronized(customDataMap) {
            emptyMap<String, String>()
        }
        val screenshotTimestamp = getLocalTimestamp()
        val uploadContent = JSONObject().apply {
            put("ReportId", reportId)
            put("OccurTimestamp", screenshotTimestamp)
            put("LocalTimestamp", screenshotTimestamp)
            put("DeviceInfo", JSONObject(DeviceInfo().getDeviceInfo()))
            put("AppInfo", JSONObject(AppInfo().getAppInfo()))
            put("APMInfo", JSONObject().apply {
                put("SDKVersion", Astrolabe.getSdkVersion())
                put("PluginId", PLUGIN_ID)
                put("PluginName", PLUGIN_NAME)
                put("PluginVersion", getVERSION())
            })
            put("PluginData", pluginData)
        }
        val json = JSONObject().apply {
            put("applicationId", 900007)
            put("applicationName", "apm")
            put("msgId", reportId)
            put("eventTime", (System.currentTimeMillis() / 1000).toString())
            put("eventId", 100011)
            put("eventName", "APMReport")
            put("uploadContent", uploadContent)
            // Unlike batch records, this envelope carries the base64 image under dump and has no
            // CustomData.
            put("dump", base64Data)
        }
        ShenHeManager.getInstance().report(BUSINESS_ID, json.toString(), config.isHighPriority)
        getLog().i(TAG, "UploadScreenshot: reportId=$reportId, ts=$timestampSec, size=${base64Data.length}")
    }

    // ========== 内部方法 ==========

    // --- @internal 测试辅助 ---
    // nanoTimeProvider: 默认使用 System.nanoTime()（单调时钟），避免系统时钟回拨导致秒边界计算错误。
    //   - 只用于纳秒 → 秒转换（nowSec = nanoTimeProvider() / 1_000_000_000）做秒边界翻转/时间窗口。
    //   - wallTimeSecProvider 用于需要时间戳的上报字段（ReportStartTime 等）。
    //   - 两者职责分离：单调时钟管计时逻辑，墙钟管对外输出时间戳（秒）。
    // @internal：仅供同模块测试替换，不对外暴露，不纳入公开 API 契约
    internal var nanoTimeProvider: () -> Long = { System.nanoTime() }
    // wallTimeSecProvider: 默认使用 System.currentTimeMillis()，返回墙钟秒。
    //   用于面向对外的时间戳字段（MatchStartTime、ReportStartTime、ReportEndTime、JankTime 等）。
    //   测试可替换为固定值以隔离时钟假设。
    // @internal：仅供同模块测试替换，不对外暴露，不纳入公开 API 契约
    internal var wallTimeSecProvider: () -> Long = { System.currentTimeMillis() / 1000 }

    /** 墙钟时间戳（秒），用于上报数据中的对外时间字段 */
    private fun systemTimeSec(): Long = wallTimeSecProvider()

    // --- @internal 测试辅助 ---
    // @internal：以下方法仅供同模块测试使用，不对外暴露，不纳入公开 API 契约
    internal fun dumpFpsSamples(): List<Int> = bufferLock.withLock { fpsSamples.toList() }
    /**
     * Each dump copies the list under bufferLock, so tests see a consistent snapshot.
     */
    internal fun dumpJankTimes(): List<Long> = bufferLock.withLock { jankTimes.toList() }
    internal fun dumpBigJankTimes(): List<Long> = bufferLock.withLock { bigJankTimes.toList() }

    /**
     * Stops only collection and the active flag. It neither flushes nor cancels the report timer.
     */
    internal fun endSceneForTest() {
        stopCollection()
        sceneActive = false
    }

    /**
     * Sets the match state directly on the calling thread, without debounce, the main-thread hop
     * or the report timer.
     */
    internal fun initForTest() {
        sceneActive = true
        isPaused = false
        isFirstFrameAfterResume = false
        matchId = "test-match-id"
        scene = "test-scene"
        qualityLevel = "high"
        matchStartTime = systemTimeSec()
        currentSecondBoundary = nanoTimeProvider() / 1_000_000_000L
        currentSecondFrameCount = 0
        jankWindowCount = 0
        jankWindowIndex = 0
        lastSettledFps = -1
        bufferLock.withLock {
            fpsSamples.clear()
            jankTimes.clear()
            bigJankTimes.clear()
            // 批次起点：墙钟取对局开始时间，单调时钟取当前秒边界
            reportStartTime = matchStartTime
            batchStartMonotonic = currentSecondBoundary
        }
    }

    /**
     * Both collection methods only reset lastSettledFps. Frame intake itself is governed by
     * sceneActive and isPaused.
     */
    private fun startCollection() {
        // 重置最近结算的 FPS 值
        lastSettledFps = -1
    }

    private fun stopCollection() {
        // 清空最后 FPS 值
        lastSettledFps = -1
    }

    /**
     * [ClientAPI] 获取当前帧率
     * @return 最近一次结算的每秒帧数；无活跃场景或尚未结算时返回 -1
     */
    fun getCurrentFps(): Int {
        // Returns -1 when no scene is active, and also between a start or resume and the first
        // settled second.
        if (!sceneActive) return -1
        // lastSettledFps 为 @Volatile，可在任意线程直接读取
        return lastSettledFps
    }

    /**
     * [ClientAPI] 启用卡顿通知
     *
     * 检测到卡顿且距上次通知已超过最短间隔时，生成 reportId 并将卡顿时间戳与 reportId 的映射存入 imagesMap，
     * 随下一次上报携带；同时通过 APMNotificationBridge 发送 "fps_jank" 事件，
     * 参数为 (report_id, timestamp_sec, is_big_jank)。
     *
     * @param minIntervalSec 最短通知间隔（秒），限制在 1~3600 之间
     */
    fun enableJankNotification(minIntervalSec: Long = 3) {
        // For example, 0 becomes 1 and 10000 becomes 3600.
        jankMinIntervalSec = minIntervalSec.coerceIn(1, 3600)
        // Resetting the throttle lets the very next detected jank notify at once.
        lastJankNotifyTimeSec = 0
        // Posts on the frame-delivering thread. Enabling only affects janks detected after this
        // assignment.
        jankCallback = { reportId, timestampSec, isBigJank ->
            APMNotificationBridge.post(
                "fps_jank",
                mapOf(
                    "report_id" to reportId,
                    "timestamp_sec" to timestampSec,
                    "is_big_jank" to isBigJank
                )
            )
        }
        getLog().i(TAG, "Jank notification enabled (minInterval=${jankMinIntervalSec}s)")
    }

    /**
     * [ClientAPI] 禁用卡顿通知
     */
    fun disableJankNotification() {
        jankCallback = null
        getLog().i(TAG, "Jank notification disabled")
    }

    /**
     * [ClientAPI] 设置卡顿时是否触发截图通知
     *
     * enableJankNotification / disableJankNotification 的简化入口。
     *
     * @param enabled 是否启用（"true" 启用，其他值禁用）
     */
    fun setJankScreenshot(enabled: String) {
        // The match is exact and case-sensitive, so "TRUE" or "1" disables notifications.
        if (enabled == "true") {
            enableJankNotification()
        } else {
            disableJankNotification()
        }
    }
}
