/*
 * Holds the APM SDK's configuration and the user and game facts its reports carry, and starts the
 * plugins. init records the area and initializes Params, Device and BaseUtils. It then gives every
 * plugin the context and its section of the box config and calls init on each before starting any.
 * The plain setters only store values, while setCustomData and setBoxConfig parse JSON and keep
 * the old value when parsing fails. A box config set before init is applied at init; one set after
 * init is pushed to the running plugins at once.
 */
package com.landaren.astrolabe.core

import android.app.Application
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.Device
import org.json.JSONObject

/**
 * The APM SDK: its configuration, the user and game facts every report carries, and the plugins
 * it starts. The facts read both as fields and as getX().
 */
object Astrolabe {
    private const val TAG = "Astrolabe"
    private const val SDK_VERSION = "2.55.7"

    enum class AREA(val value: String) { CN("cn"), OS("os") }

    enum class CompileType { DEBUG, RELEASE }

    /**
     * fromValue falls back to DEFAULT for an unknown number, so fromValue(5) gives DEFAULT.
     */
    enum class FTC_LRSAG(val value: Int) {
        DEFAULT(0), MINOR(1);

        companion object {
            fun fromValue(value: Int) = values().firstOrNull { it.value == value } ?: DEFAULT
        }
    }

    /**
     * An unknown number maps to OFF, so fromValue(7) gives OFF.
     */
    enum class FTC_SWITCH(val value: Int) {
        OFF(0), ON(1);

        companion object {
            fun fromValue(value: Int) = values().firstOrNull { it.value == value } ?: OFF
        }
    }

    class ConfigParams(
        val appId: String,
        val appSecret: String,
        val appVersion: String,
        val compileType: CompileType,
        val area: AREA,
        val symbolId: String,
        val accEnabled: Boolean,
        val useDeviceName: Boolean,
        val isShenheReportSizeLimit: Boolean = false,
        val areaSensitive: Boolean = false
    )

    class Builder(val params: ConfigParams) {
        val plugins = ArrayList<BasePlugin<*>>()

        fun addPlugin(plugin: BasePlugin<*>) = apply { plugins.add(plugin) }
    }

    /** The running APM: the plugins Astrolabe.init started. */
    class APM(val plugins: List<BasePlugin<*>>) {
        /**
         * Returns the first plugin that is an instance of clazz, or null when none matches.
         */
        fun <T> getPlugin(clazz: Class<T>): T? = plugins.firstOrNull { clazz.isInstance(it) }?.let { clazz.cast(it) }
    }

    @JvmField var internalArea = AREA.CN
    @JvmField var region = ""
    @JvmField var channel = ""
    @JvmField var accountId = ""
    @JvmField var userDeviceId = ""
    @JvmField var userId = ""
    @JvmField var customData: Map<String, String>? = null
    @JvmField var lrsag = FTC_LRSAG.DEFAULT
    @JvmField var ftcSwitch = FTC_SWITCH.OFF
    /**
     * Starts empty, so without setBoxConfig every plugin gets an empty JSON object at init.
     */
    private var boxConfig = JSONObject()
    /**
     * Null until init; getAPM and setBoxConfig see no plugins before then.
     */
    private var apm: APM? = null

    fun init(context: Application, builder: Builder) {
        internalArea = builder.params.area
        Params.init(context, builder.params)
        Device.init(context)
        BaseUtils.init(context)
        // The list is copied, so plugins added to the builder after init do not join the running
        // APM.
        apm = APM(builder.plugins.toList())
        builder.plugins.forEach {
            it.context = context
            // optJSONObject yields null when the plugin's name is absent or its value is not an
            // object, and an empty object is passed instead.
            it.parseInitACCConfigData(boxConfig.optJSONObject(it.getNAME()) ?: JSONObject())
            it.init()
        }
        // A separate loop, so every plugin has its context and config and has run init before the
        // first start.
        builder.plugins.forEach { it.start() }
    }

    fun getAPM(): APM? = apm

    fun getSdkVersion() = SDK_VERSION

    fun getInternalArea() = internalArea

    fun getUserDeviceId() = userDeviceId

    fun getUserId() = userId

    fun getAccountId() = accountId

    fun setChannel(channel: String) {
        this.channel = channel
    }

    fun setAccountId(accountId: String) {
        this.accountId = accountId
    }

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun setUserDeviceId(userDeviceId: String) {
        this.userDeviceId = userDeviceId
    }

    fun setRegion(region: String) {
        this.region = region
    }

    fun setLrsag(lrsag: FTC_LRSAG) {
        this.lrsag = lrsag
    }

    fun setFtcSwitch(ftcSwitch: FTC_SWITCH) {
        this.ftcSwitch = ftcSwitch
    }

    /** The game's custom data, a JSON object of strings, carried by every event. */
    fun setCustomData(json: String) {
        try {
            val data = JSONObject(json)
            // Every value goes through optString, so {"level":3} is stored as "level" to "3".
            customData = data.keys().asSequence().associateWith { data.optString(it) }
        } catch (e: Exception) {
            // A parse failure leaves the previous customData in place.
            log.w(TAG, "setCustomData: not a JSON object: $json")
        }
    }

    /** The box config: one section per plugin name, handed to the plugins at init and at once when running. */
    fun setBoxConfig(json: String) {
        try {
            boxConfig = JSONObject(json)
            // Before init apm is null and the config is only stored for init to hand out.
            apm?.plugins?.forEach { it.parseInitACCConfigData(boxConfig.optJSONObject(it.getNAME()) ?: JSONObject()) }
        } catch (e: Exception) {
            log.w(TAG, "setBoxConfig: not a JSON object: $json")
        }
    }
}
