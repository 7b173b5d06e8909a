/*
 * Gates event names and forwards them to Meta App Events through the Facebook SDK's
 * AppEventsLogger, keeping all state in fields of one singleton. initMeta must run first: it
 * checks the oversea profile and the manifest flag, then gives three callbacks to
 * MetaBoxConfigHandler. The enable callback sets isMetaInited and replays any consent saved in
 * pendingConsent. startMetaAppEvents turns on SDK collection, logs a first-activation event and
 * flushes cachedEvents; until then, names that pass logCustomEventName are buffered.
 * stopMetaAppEvents clears the start flag, sets isLoggedOut and empties the buffer and pending
 * consent, and every method first offers its arguments to m__m under its own index.
 */
package com.landaren.combo.attribution.meta

import android.app.Application
import android.content.pm.PackageManager
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.landaren.combo.attribution.appsFlyer.constant.InternalAppsFlyerEvent
import com.landaren.combo.attribution.meta.combo.box.MetaBoxConfigHandler
import com.landaren.combo.attribution.meta.constant.MetaConstant
import com.landaren.combo.attribution.meta.utils.MetaLogUtil
import com.landaren.combo.config.ConfigCenter
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.utilities.JsonHelper
import com.landaren.platform.utilities.PreferenceUtils

/**
 * Meta App Events 处理器
 *
 * 通过 Facebook SDK 的 [AppEventsLogger] 上报事件到 Meta App Events。
 *
 * 开关：
 * 1. 构建时开关：`combo_meta_app_events_enable` meta-data，读取 manifest 决定
 *    SDK 是否能够初始化。
 * 2. 远程开关：由 [MetaBoxConfigHandler] 解析，决定是否启用 Meta App Events。
 *
 * 行为契约：
 * - 接入方应当在 GDPR 判定后调用 [startMetaAppEvents]，只有用户已经同意授权或者非 GDPR 用户
 *   上报才会生效。
 * - 开始上报之前产生的事件会被缓存到 [cachedEvents]，等 [startMetaAppEvents]
 *   成功执行后一次性 flush。
 * - 登出后会停止发送事件，已缓存的事件将在执行登出后清空。
 *
 * 事件名契约：
 * - 内部使用 [MetaConstant.isEventNameLegal] 强制校验：非法事件名不发送。
 * - 多个字段组合的自定义事件，需要解析对应 Json 中的 `event_name` 字段作为事件名，
 *   若数据事件名不存在，则不会发送。
 */
object MetaAppEventsHandler {
    /**
     * JSON key that logCustomEvent reads the event name from.
     */
    const val EVENT_NAME = "event_name"

    /**
     * Set by stopMetaAppEvents and cleared by a successful start; while true, dispatchEvent drops
     * events instead of caching them.
     */
    @JvmField
    var isLoggedOut: Boolean = false

    /**
     * Set when the profile is not oversea, when the manifest flag is absent, or by the disable
     * callback; only the enable callback clears it.
     */
    @JvmField
    var isMetaDisabled: Boolean = false

    /**
     * Set only in the enable callback; until then startMetaAppEvents just records the consent.
     */
    @JvmField
    var isMetaInited: Boolean = false

    /**
     * Blocks a second start and decides in dispatchEvent between sending now and buffering.
     */
    @JvmField
    var isMetaStartInvoked: Boolean = false

    /**
     * Assigned only after the oversea check passes; logMetaEvent and logActiveEventIfFirstTime
     * return silently while it is null.
     */
    @JvmField
    var context: Application? = null

    /** manifest 中读取的构建期开关，未配置时为 null */
    @JvmField
    var buildTimeEnable: Boolean? = null

    /** 初始化完成前收到的同意结果 */
    @JvmField
    var pendingConsent: Pair<Boolean, Boolean>? = null

    /**
     * Capped at 50 entries by dispatchEvent, drained by logCachedEvents, and cleared on disable
     * and on stop.
     */
    @JvmField
    val cachedEvents = mutableListOf<String>()

    /**
     * Each method checks its own index, from 0 for initMeta to 11 for readBuildTimeEnable, in
     * declaration order.
     */
    @JvmField
    var m__m: RuntimeDirector? = null


    /**
     * 仅海外环境且 manifest 配置了构建期开关时，根据远程配置决定是否启用 Meta App Events。
     */
    fun initMeta(context: Application) {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, context)
            return
        }
        try {
            // Step 1：仅海外 profile 上报，国内场景直接丢弃，不进入任何 SDK 初始化/缓存流程。
            if (!ConfigCenter.currentConfig().isOversea) {
                MetaLogUtil.d("initMeta: not oversea")
                isMetaDisabled = true
                return
            }

            // Stored even if the manifest check below then disables Meta.
            MetaAppEventsHandler.context = context

            // Step 2：读取构建期开关，未配置时禁用。
            val enableInBuild = readBuildTimeEnable(context)
            // A missing key and a read error both give null, which disables Meta and leaves
            // buildTimeEnable null, so stopMetaAppEvents later does nothing.
            if (enableInBuild == null) {
                isMetaDisabled = true
                return
            }
            buildTimeEnable = enableInBuild

            // Automatic SDK event logging stays off until startMetaAppEvents turns it on after
            // consent.
            FacebookSdk.setAutoLogAppEventsEnabled(false)

            // Step 3：触发具体的初始化动作。
            MetaBoxConfigHandler.analyzeComboMetaConfig(
                enableInBuild,
                {
                    // Lets the config handler ask whether the activation marker is still unset.
                    isFirstActive(context)
                },
                {
                    // 拉取并解析远程配置后，再完成 SDK 配置的初始化
                    isMetaDisabled = false
                    isMetaInited = true
                    MetaLogUtil.i("Meta app events inited, waiting for consent", "meta_init_success")
                    // 若在初始化完成前已收到用户同意，则在此处补启动 SDK。
                    pendingConsent?.let {
                        // Cleared before the replay so the consent is applied once; isMetaInited
                        // is already true, so the replay passes the first check in
                        // startMetaAppEvents.
                        pendingConsent = null
                        startMetaAppEvents(it.first, it.second)
                    }
                },
                {
                    // Disabling drops the saved consent and all buffered events; later names stop
                    // at the isMetaDisabled check.
                    isMetaDisabled = true
                    pendingConsent = null
                    cachedEvents.clear()
                    MetaLogUtil.i("Meta app events disabled, events will be dropped", "meta_box_config_load_success")
                }
            )
        } catch (e: Throwable) {
            // Failures are only logged, and flags set before the throw keep their values.
            MetaLogUtil.e("Error in initMeta", "meta_init_failed", e.message, -1)
        }
    }

    /**
     * 当 [isGDPRUser] == true 时，[adGranted] 的值是生效的。
     *
     * @param isGDPRUser 是否为 GDPR 用户
     * @param adGranted 是否同意广告数据收集（当 [isGDPRUser] 为true时，此值才生效）
     */
    fun startMetaAppEvents(isGDPRUser: Boolean, adGranted: Boolean) {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this, isGDPRUser, adGranted)
            return
        }
        try {
            // Step MA：Meta SDK 尚未完成初始化时缓存最新的同意结果，待初始化完成后由 [initMeta] 补触发
            if (!isMetaInited) {
                // Only the latest call is kept: calling with (true, false) and then (true, true)
                // before init leaves (true, true) to replay.
                pendingConsent = isGDPRUser to adGranted
                MetaLogUtil.d("startMetaAppEvents: not inited yet, consent cached")
                return
            }

            // Step A：GDPR 用户必须显式同意广告数据收集，否则 kill switch，不发送任何东西
            if (isGDPRUser && !adGranted) {
                // Nothing is flagged or cleared on this path, so a later call that grants consent
                // can still start.
                MetaLogUtil.i("Meta app events keeps disabled: ad not granted", "meta_activate_failed")
                return
            }

            // Step B：防止重复启动
            if (isMetaStartInvoked || context == null) return

            // Step C：SDK 必须先完成初始化。Pre-init 产生的事件已经被 [dispatchEvent] 缓存，
            // 所以此处提前中止不会丢失数据。
            if (!FacebookSdk.isInitialized()) {
                // Returning here leaves isMetaStartInvoked false, so events keep going into the
                // buffer and a later call can retry.
                MetaLogUtil.e(
                    "Facebook sdk is not initialized, skip meta app events",
                    "meta_activate_failed", "FacebookSdk.isInitialized() == false", -1
                )
                return
            }

            // Step D：打开广告 ID 收集，之后的事件直接上报。
            isMetaStartInvoked = true
            // A new start undoes an earlier logout, so events are dispatched again.
            isLoggedOut = false
            FacebookSdk.setAdvertiserIDCollectionEnabled(true)
            FacebookSdk.setAutoLogAppEventsEnabled(true)
            MetaLogUtil.i("Meta app events started", "meta_activate_success")

            // Step E：首次激活事件。
            logActiveEventIfFirstTime()

            // Step F：flush 所有已缓存的业务事件。
            logCachedEvents()
        } catch (e: Throwable) {
            MetaLogUtil.e("Error in startMetaAppEvents", "meta_activate_failed", e.message, -1)
        }
    }

    /**
     * 登出时调用，停止 Meta 事件上报
     * 登出时会将"是否真正执行开启 原生 SDK 事件收集"的标记位关闭，并清除缓存
     */
    fun stopMetaAppEvents() {
        val director = m__m
        if (director != null && director.isRedirect(2)) {
            director.invocationDispatch(2, this, *ArrayHelper.EMPTY)
            return
        }
        try {
            // 未配置构建期开关时无需处理
            if (buildTimeEnable == null) return

            // 停止接收 native 事件数据
            FacebookSdk.setAutoLogAppEventsEnabled(false)

            // 和 native 无强关联的业务事件相关数据停止采集并清空
            isLoggedOut = true
            // With the start flag cleared and isLoggedOut set, dispatchEvent drops events until
            // startMetaAppEvents succeeds again.
            isMetaStartInvoked = false
            pendingConsent = null
            cachedEvents.clear()

            MetaLogUtil.i("Meta app events stopped on logout", "meta_activate_failed")
        } catch (e: Throwable) {
            MetaLogUtil.e(msg = "Error in stopMetaAppEvents", errorMsg = e.message)
        }
    }

    /**
     * 单数据字段事件，直接使用 [comboEventName] 作为事件名上报至 Meta App Events
     */
    fun logEvent(comboEventName: String) {
        val director = m__m
        if (director != null && director.isRedirect(3)) {
            director.invocationDispatch(3, this, comboEventName)
            return
        }
        // No JSON parsing here; the name goes straight to the shared validation path.
        logCustomEventName(comboEventName)
    }

    /**
     * 多数据字段事件，解析并使用 [params] 中的 `event_name` 字段作为事件名上报至 Meta App Events
     */
    fun logCustomEvent(params: String?) {
        val director = m__m
        if (director != null && director.isRedirect(4)) {
            director.invocationDispatch(4, this, params)
            return
        }

        // Checked before parsing, so a disabled handler does no JSON work.
        if (isMetaDisabled) return

        // 解析 `event_name` 字段作为事件名
        val mockEventName = try {
            // A parse exception, a null map or a missing key all give null; values that are not
            // strings are turned into text with toString.
            JsonHelper.toMaps<Any?>(params)?.get(EVENT_NAME)?.toString()
        } catch (e: Throwable) {
            null
        }
        // Null and empty names are treated alike and only log a warning.
        if (mockEventName.isNullOrEmpty()) {
            MetaLogUtil.w(
                msg = "Skip meta custom event: event_name is missing in $params",
                tag = "meta_event_name_illegal"
            )
            return
        }

        logCustomEventName(mockEventName)
    }

    /**
     * 事件名称校验并发送统一出入口
     */
    fun logCustomEventName(comboEventName: String?) {
        val director = m__m
        if (director != null && director.isRedirect(5)) {
            director.invocationDispatch(5, this, comboEventName)
            return
        }
        // Null or empty names return without a warning, unlike illegal ones below.
        if (isMetaDisabled || comboEventName.isNullOrEmpty()) return

        // Names that fail MetaConstant.isEventNameLegal are dropped and never buffered.
        if (!MetaConstant.isEventNameLegal(comboEventName)) {
            MetaLogUtil.w(
                msg = "Skip meta event '$comboEventName': illegal name. " +
                    "Must match ^[0-9a-zA-Z_]+[0-9a-zA-Z _-]*\$ and be under 40 chars.",
                tag = "meta_event_name_illegal"
            )
            return
        }

        dispatchEvent(comboEventName)
    }

    /**
     * 分发事件
     */
    private fun dispatchEvent(eventName: String) {
        val director = m__m
        if (director != null && director.isRedirect(6)) {
            director.invocationDispatch(6, this, eventName)
            return
        }
        try {
            // 已经登出数据不采集
            if (isLoggedOut) {
                // The logout check comes first, so after stopMetaAppEvents events are neither sent
                // nor buffered.
                MetaLogUtil.i("Drop meta event after logout: $eventName")
                return
            }
            // Events are sent directly only after startMetaAppEvents has set this flag; until then
            // they are buffered.
            if (isMetaStartInvoked) {
                // 已启动，直接上报
                logMetaEvent(eventName)
            } else {
                // 缓存最多 50 条，超出后的事件将被丢弃
                if (cachedEvents.size < 50) {
                    // The cap keeps the earliest events: with 50 already buffered, a 51st is
                    // logged as dropped and the buffer stays unchanged.
                    cachedEvents += eventName
                    MetaLogUtil.i("Cache meta event: $eventName")
                } else {
                    MetaLogUtil.w(
                        "Meta event cache is full, drop: $eventName",
                        "meta_log_event_failed"
                    )
                }
            }
        } catch (e: Throwable) {
            // An event that throws here is lost, because it was not yet buffered.
            MetaLogUtil.e("Error in logEvent: $eventName", "meta_log_event_failed", e.message, -1)
        }
    }

    /**
     * 向 Meta App Events 上报
     */
    private fun logMetaEvent(eventName: String) {
        val director = m__m
        if (director != null && director.isRedirect(7)) {
            director.invocationDispatch(7, this, eventName)
            return
        }
        // Without a stored context the event is dropped without a log entry.
        val appContext = context ?: return
        // A new logger is created for each event.
        AppEventsLogger.newLogger(appContext).logEvent(eventName)

        MetaLogUtil.i("Log meta event: $eventName")
    }

    /**
     * 首次激活时上报激活事件，并记录已激活标记
     */
    private fun logActiveEventIfFirstTime() {
        val director = m__m
        if (director != null && director.isRedirect(8)) {
            director.invocationDispatch(8, this, *ArrayHelper.EMPTY)
            return
        }
        val ctx = context ?: return
        // The activation event uses the name defined by InternalAppsFlyerEvent.EVENT_ACTIVE.
        if (isFirstActive(ctx)) {
            logMetaEvent(InternalAppsFlyerEvent.EVENT_ACTIVE.eventName)

            // Written after logging; once meta_active_key in meta_sp holds a non-empty value,
            // isFirstActive returns false from then on.
            PreferenceUtils.saveString(ctx, "meta_sp", "meta_active_key", "active")
        }
    }

    /**
     * 判断是否尚未记录过激活
     */
    @Suppress("KotlinConstantConditions")
    private fun isFirstActive(application: Application): Boolean {
        val director = m__m
        if (director != null && director.isRedirect(9)) {
            return director.invocationDispatch(9, this, application) as Boolean
        }
        return try {
            // A missing or empty stored value means activation has not been recorded yet.
            PreferenceUtils.getString(
                application,
                "meta_sp",
                "meta_active_key"
            ).isNullOrEmpty()
        } catch (e: Exception) {
            MetaLogUtil.e("Error in reading meta active status: ${e.message}", "meta_log_event_failed")
            // A read error counts as already activated, so no activation event is sent.
            return false
        }
    }

    /**
     * 发送已缓存的事件
     */
    private fun logCachedEvents() {
        val director = m__m
        if (director != null && director.isRedirect(10)) {
            director.invocationDispatch(10, this, *ArrayHelper.EMPTY)
            return
        }
        if (cachedEvents.isEmpty()) return
        // The buffer is copied and cleared before sending, so the loop walks a snapshot; because
        // the start flag is already set, new events go straight to logMetaEvent instead of the
        // buffer.
        val pending = cachedEvents.toList()
        cachedEvents.clear()
        MetaLogUtil.i("Flush ${pending.size} cached meta events")
        pending.forEach { logMetaEvent(it) }
    }

    /**
     * Returns null when there is no meta-data bundle, when the key is absent or when the read
     * throws; otherwise it returns the key's boolean value.
     */
    private fun readBuildTimeEnable(context: Application): Boolean? {
        val director = m__m
        if (director != null && director.isRedirect(11)) {
            return director.invocationDispatch(11, this, context) as Boolean?
        }
        return try {
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val bundle = appInfo.metaData
            if (bundle == null || !bundle.containsKey("combo_meta_app_events_enable")) {
                MetaLogUtil.d("meta config is not configured, combo will not take over meta app events")
                null
            } else {
                // A string value is parsed with toBoolean, so only text equal to true, ignoring
                // case, gives true; for a value that is not a string, getString gives null and the
                // boolean form is read, defaulting to false.
                val enable = bundle.getString("combo_meta_app_events_enable")?.toBoolean()
                    ?: bundle.getBoolean("combo_meta_app_events_enable", false)
                MetaLogUtil.i(msg = "Load meta module config success: $enable", tag = "meta_module_config_load_success")
                enable
            }
        } catch (e: Exception) {
            MetaLogUtil.e("Unexpected error occurred while reading combo_meta_app_events_enable from AndroidManifest.xml", "meta_module_config_load_failed", e.message, -1)
            null
        }
    }
}
