/*
 * Coordinates the SDK lifecycle. init wires listeners and extra-parameter providers into the
 * parameter center, fires a one-time first-init event, then fetches the upload config
 * asynchronously. The config callback turns the server response, a parse problem or a network
 * failure into a ReportConfig and stores it. It then either starts the reporter and refreshes
 * parameters before announcing success, or announces failure. doReport and the update methods feed
 * the reporter and the parameter cache, and whitelist updates are ignored until a config has
 * arrived.
 */
package com.landaren.aerial.core.impl

import android.os.Build

import com.google.gson.reflect.TypeToken
import com.landaren.aerial.core.AerialConfig
import com.landaren.aerial.core.api.IAerialEventListener
import com.landaren.aerial.core.bean.AerialEvent
import com.landaren.aerial.core.bean.MDKTrackerEvent
import com.landaren.aerial.core.impl.collect.AerialParamCenter
import com.landaren.aerial.core.impl.reporter.AerialReporter
import com.landaren.aerial.core.network.BaseResponse
import com.landaren.aerial.core.network.BlackListItem
import com.landaren.aerial.core.network.NetworkService
import com.landaren.aerial.core.network.UploadConfig
import com.landaren.aerial.core.utils.AttributionTracker
import com.landaren.aerial.core.utils.GsonUtil
import com.landaren.aerial.core.utils.LocalStorage
import com.landaren.aerial.core.utils.LogUtil

@Suppress("PropertyName", "ObjectLiteralToLambda")
internal class AerialController {
    /**
     * 上报配置
     */
    private var reportConfig: ReportConfig? = null

    /**
     * 参数中心
     */
    private val aerialParamCenter = AerialParamCenter()

    /**
     * 日志上报组件
     */
    private val aerialReporter = AerialReporter(aerialParamCenter)

    /**
     * sdk初始化结果监听
     */
    private val aerialListeners = mutableListOf<IAerialEventListener>()

    fun doReport(map: Map<String, String>) {
        aerialReporter.doReport(map)
    }

    /**
     * Parses a JSON object string into string pairs before reporting. An empty string, a null
     * parse result or unparsable JSON all report with no extras instead of throwing.
     */
    fun doReport(paramStr: String) {
        val extras = if (paramStr.isNotEmpty()) {
            val rawMap = try {
                GsonUtil.gson.fromJson<Map<Any?, Any?>>(
                    paramStr,
                    object : TypeToken<Map<Any?, Any?>>() {}.type
                ) ?: emptyMap<Any?, Any?>()
            } catch (e: Exception) {
                LogUtil.e("exception when castToMap with $paramStr")
                emptyMap<Any?, Any?>()
            }

            val convertMap = mutableMapOf<String, String>()

            // Only entries whose key and value are both Strings are kept. A non-string value is
            // logged and dropped, and a non-String key throws a cast exception that the catch
            // swallows, skipping that entry. E.g. {"a":"1","b":2} reports only a=1.
            rawMap.entries.forEach {
                try {
                    if (it.value !is String) {
                        LogUtil.e("error format: ${it.key as String} -> ${it.value}")
                    } else {
                        convertMap[it.key as String] = it.value as String
                    }
                } catch (e: Exception) {

                }
            }

            convertMap
        } else {
            mapOf()
        }


        aerialReporter.doReport(extras)
    }

    /**
     * 更新Provider的值
     */
    fun updateProviderValue(key: String, value: String) {
        aerialParamCenter.updateCache(key, value)
    }

    /**
     * 在白名单参数开启的情况下，更新Provider的值
     */
    fun updateProviderValueInWhiteList(key: String, value: String) {
        // Before loadConfig has answered, reportConfig is null and the update is silently ignored.
        // After that, the key must be in allowedFields unless isAllAllowed is true, as it is in
        // the first-init fallback.
        reportConfig?.let { config ->
            if (!config.isAllAllowed && !config.allowedFields.contains(key)) {
                return
            }
            aerialParamCenter.updateCache(key, value)
            LogUtil.d("updateProviderValueInWhiteList success: $key")
        }
    }

    /**
     * Clearing the listeners also removes the reporter, so init events raised later, such as from
     * a pending config callback, reach no one.
     */
    fun disable() {
        aerialReporter.disable()
        aerialListeners.clear()
    }

    fun init(aerialConfig: AerialConfig) {
        aerialListeners.addAll(aerialConfig.listeners)
        // The reporter is added after the caller's listeners, so it receives each init event last.
        aerialListeners.add(aerialReporter)
        // Providers such as the carrier one return null until init has stored a Context, so they
        // are initialised before the parameter center receives them.
        aerialConfig.extraParamProviders.forEach {
            it.init(aerialConfig.context)
        }

        aerialParamCenter.init(aerialConfig.extraParamProviders, aerialConfig.sdkParam.appId, aerialConfig.area)
        LogUtil.d("start request upload config.")

        // The flag reads 0 only until this line saves 1, so SDK_INIT_FIRST_TIME fires once. The
        // same isFirstInit value later chooses the fallback branch in the callbacks.
        val isFirstInit = LocalStorage.getInt("AERIAL_SP_KEY_INIT", 0) == 0
        if (isFirstInit) {
            LocalStorage.saveInt("AERIAL_SP_KEY_INIT", 1)
            aerialListeners.forEach { listener ->
                listener.onReceiveEvent(AerialEvent.SDK_INIT_FIRST_TIME, "init first time")
            }
        }

        // The callback arrives later, and reportConfig stays null until onResult runs.
        NetworkService.loadConfig(
            aerialConfig.sdkParam,
            object : NetworkService.ILoadConfigCallback {
                override fun onSuccess(
                    response: BaseResponse<UploadConfig>,
                    ext: MutableMap<String, String>?
                ) {
                    onLoadConfigSuccess(response.data, ext)
                }

                override fun onFailure(msg: String, ext: MutableMap<String, String>?) {
                    LogUtil.e("request upload config failed: $msg")
                    onLoadConfigFailure(msg, ext)
                }

                private fun onLoadConfigSuccess(
                    uploadConfig: UploadConfig,
                    ext: MutableMap<String, String>?
                ) {
                    LogUtil.d("loadConfig success: $uploadConfig")
                    // Reporting is on only when the server enables it and this device matches no
                    // blacklist entry.
                    val enable =
                        uploadConfig.enabled && !isInBlackList(uploadConfig.blackList)
                    LogUtil.v("enable : $enable")
                    val params = uploadConfig.params
                    // params is expected to be a JSON object of string lists. Unparsable text
                    // becomes an empty map and is treated like a missing allowed_fields.
                    val paramsMap = try {
                        GsonUtil.gson.fromJson<Map<String, List<String>>>(
                            params,
                            object : TypeToken<Map<String, List<String>>>() {}.type
                        ) ?: emptyMap()
                    } catch (e: Exception) {
                        LogUtil.e("exception when castToMap with $params")
                        emptyMap()
                    }

                    val allowFields = paramsMap["allowed_fields"] ?: emptyList<String>()
                    // An empty whitelist counts as a config error. On first init the SDK still
                    // starts with everything allowed (type "1"); otherwise it stays disabled (type
                    // "2").
                    if (allowFields.isEmpty()) {
                        if (isFirstInit) {
                            val extFallback = mutableMapOf<String, String>("type" to "1")
                            // When ext is present it is mutated in place, so the caller's map
                            // gains the type entry too.
                            val extras = ext?.apply { putAll(extFallback) } ?: extFallback
                            AttributionTracker.attributionTracker?.invoke(
                                MDKTrackerEvent.STAGE_ATTRIBUTION_INIT_LOAD_CONFIG_FAILED,
                                extras
                            )
                            onResult(
                                ReportConfig(true, true, emptyList()),
                                "init sdk with fallback"
                            )
                        } else {
                            val extConfigError = mutableMapOf<String, String>("type" to "2")
                            val extras = ext?.apply { putAll(extConfigError) } ?: extConfigError
                            AttributionTracker.attributionTracker?.invoke(
                                MDKTrackerEvent.STAGE_ATTRIBUTION_INIT_LOAD_CONFIG_FAILED,
                                extras
                            )
                            onResult(
                                ReportConfig(false, false, emptyList()),
                                "parse config error"
                            )
                        }
                        return
                    }

                    // Elapsed time since the tracked start, e.g. a start at 1000 ms and a current
                    // time of 1800 ms gives "800". The start is then reset to 0.
                    val elapsedTime = System.currentTimeMillis() - AttributionTracker.attributionInitStartTime
                    AttributionTracker.attributionInitStartTime = 0
                    val success = mutableMapOf<String, String>("time" to elapsedTime.toString())
                    val extras = ext?.apply { putAll(success) } ?: success
                    // The success config that follows keeps isAllAllowed false, so only
                    // allowed_fields pass updateProviderValueInWhiteList. It also takes the server
                    // interval instead of the default of 3.
                    AttributionTracker.attributionTracker?.invoke(
                        MDKTrackerEvent.STAGE_ATTRIBUTION_INIT_LOAD_CONFIG_SUCCESS,
                        extras
                    )
                    //success read config
                    onResult(
                        ReportConfig(
                            enabled = enable,
                            isAllAllowed = false,
                            allowedFields = allowFields,
                            intervalSeconds = uploadConfig.interval
                        ), "init sdk upload: ${uploadConfig.enabled}"
                    )
                }

                // A network failure mirrors the empty-whitelist case. On first init it falls back
                // to an enabled config that allows everything; on later inits it disables
                // reporting and passes the failure message to the listeners.
                private fun onLoadConfigFailure(msg: String, ext: MutableMap<String, String>?) {
                    LogUtil.e("loadConfig failed, retryCnt=$msg")
                    if (isFirstInit) {
                        val extFallback = mutableMapOf<String, String>("type" to "1")
                        val extras = ext?.apply { putAll(extFallback) } ?: extFallback
                        AttributionTracker.attributionTracker?.invoke(
                            MDKTrackerEvent.STAGE_ATTRIBUTION_INIT_LOAD_CONFIG_FAILED,
                            extras
                        )
                        onResult(
                            ReportConfig(true, true, emptyList()),
                            "init sdk with fallback"
                        )
                    } else {
                        val extNetError = mutableMapOf<String, String>("type" to "2")
                        val extras = ext?.apply { putAll(extNetError) } ?: extNetError
                        AttributionTracker.attributionTracker?.invoke(
                            MDKTrackerEvent.STAGE_ATTRIBUTION_INIT_LOAD_CONFIG_FAILED,
                            extras
                        )
                        onResult(ReportConfig(false, false, emptyList()), msg)
                    }
                }

                // Stores the config first, so whitelist updates start working. Success is
                // announced only when onConfigChanged invokes its completion callback, while a
                // disabled config announces failure at once.
                private fun onResult(reportConfig: ReportConfig, msg: String) {
                    this@AerialController.reportConfig = reportConfig
                    if (reportConfig.enabled) {
                        // delayTime receives the interval in seconds, which is 3 for both fallback
                        // configs.
                        aerialReporter.init(
                            aerialConfig.context,
                            aerialConfig.area,
                            aerialConfig.env,
                            delayTime = reportConfig.intervalSeconds,
                            launchTraceId = aerialConfig.launchTraceId
                        )
                        aerialParamCenter.onConfigChanged(
                            aerialConfig.context,
                            reportConfig
                        ) {
                            onInitSuccess(msg)
                        }
                    } else {
                        onInitFailed(msg)
                    }
                }

            }
        )

    }

    /**
     * Outcome of config loading. enabled starts the reporter, isAllAllowed bypasses allowedFields
     * for whitelist updates, and intervalSeconds defaults to 3 when no server value is given.
     */
    @Suppress("PrivatePropertyName")
    data class ReportConfig(
        val enabled: Boolean,
        val isAllAllowed: Boolean,
        val allowedFields: List<String>,
        val intervalSeconds: Int = 3,
    )

    /**
     * Listeners are notified in registration order, so the reporter hears last. After disable, the
     * list is empty and nothing is notified.
     */
    private fun onInitFailed(msg: String) {
        aerialListeners.forEach { listener ->
            listener.onReceiveEvent(AerialEvent.SDK_INIT_FAILED, msg)
        }
    }

    private fun onInitSuccess(msg: String) {
        aerialListeners.forEach { listener ->
            listener.onReceiveEvent(AerialEvent.SDK_INIT_SUCCESS, msg)
        }
    }

    /**
     * 设备是否在黑名单里
     */
    private fun isInBlackList(blackListString: String?): Boolean {
        // No blacklist text means the device is not blacklisted.
        if (blackListString.isNullOrEmpty()) {
            return false
        }
        // Malformed JSON yields an empty list, so a bad blacklist string never disables reporting.
        val blackList = try {
            GsonUtil.gson.fromJson<List<BlackListItem>>(
                blackListString,
                object : TypeToken<List<BlackListItem>>() {}.type
            ) ?: emptyList<BlackListItem>()
        } catch (e: Exception) {
            LogUtil.e("exception when castToList with $blackListString")
            emptyList<BlackListItem>()
        }
        // The device field is compared with Build.MODEL, and osVersion with Build.VERSION.RELEASE.
        val osVersion = Build.VERSION.RELEASE
        val brand = Build.MODEL
        // An entry matches on exact model and version, or with "*" in either field as a wildcard.
        // An entry with "*" in both fields matches only a model literally named "*". E.g. {device:
        // "M1", osVersion: "*"} blocks model M1 on every version.
        val config = blackList.find {
            (it.device == brand && it.osVersion == osVersion) ||
                    (it.osVersion == "*" && it.device == brand) ||
                    (it.osVersion == osVersion && it.device == "*")
        }
        val result = config != null
        if (result) {
            LogUtil.d("device is in blacklist")
        }
        return result
    }
}
