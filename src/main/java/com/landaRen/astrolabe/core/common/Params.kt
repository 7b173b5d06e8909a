/*
 * Holds the Context and ConfigParams passed to init, and derives app identity values from them,
 * falling back to device info or string resources. The values in App are lazy: each one is
 * computed on first read and fixed after that. If a value is read before init, its fallback
 * sticks; for example, appVersionName then stays at Device.App.appVersionName. getAstrolabeConfig
 * gathers these values, the Astrolabe fields and device data into one AstrolabeConfig.
 */
package com.landaren.astrolabe.core.common

import android.content.Context
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.Astrolabe.ConfigParams
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.utils.native_.AstrolabeConfig

object Params {

    /**
     * Null until init runs; every getter below treats null as "not configured".
     */
    internal var mParams: ConfigParams? = null

    private var mContext: Context? = null

    fun init(
        context: Context,
        params: ConfigParams
    ) {
        mContext = context
        mParams = params
    }


    object App {
        val appVersionName by lazy {
            mParams?.let {
                // Example: an appVersion of "" falls through to the device's version name, just as
                // a null mParams does.
                if (it.appVersion.isNotEmpty()) it.appVersion else Device.App.appVersionName
            } ?: Device.App.appVersionName
        }

        val lifecycleId by lazy { lifecycleIdInit() }

        val appId by lazy {
            mParams?.let {
                if (it.appId.isNotEmpty()) it.appId else loadKeeperParam("symbol_upload_plugin_appId")
            } ?: loadKeeperParam("symbol_upload_plugin_appId")
        }

        val appSecret by lazy {
            mParams?.let {
                // Defaults to an empty string; there is no resource fallback, unlike appId and
                // symbolId.
                if (it.appSecret.isNotEmpty()) it.appSecret else ""
            } ?: ""
        }

        val buildId by lazy { buildIdInit() }

        val compileType by lazy { compileTypeInit() }

        val symbolId by lazy {
            mParams?.let {
                if (it.symbolId.isNotEmpty()) it.symbolId else loadKeeperParam("symbol_upload_plugin_symbol_id")
            } ?: loadKeeperParam("symbol_upload_plugin_symbol_id")
        }


        internal fun loadKeeperParam(key: String): String {
            return try {
                // Without a context, that is before init, the lookup returns "" at once.
                val context = mContext ?: return ""
                val id =
                    context.resources.getIdentifier(key, "string", context.packageName)
                // getIdentifier returns 0 for a missing key, so getString throws
                // Resources.NotFoundException, and the catch turns that into "".
                context.resources.getString(id)
            } catch (e: Exception) {
                log.e("Params", "loadKeeperParam failed, key: $key", e)
                ""
            }
        }

        fun globalUseDeviceName(): Boolean {
            // Unlike the lazy values, these flags read mParams on every call, so they follow the
            // latest init and are false before it.
            return mParams?.useDeviceName ?: false
        }

        /**
         * 是否神合上报裁剪
         */
        fun isShenheReportSizeLimit(): Boolean {
            return mParams?.isShenheReportSizeLimit ?: false
        }


        fun isAreaSensitive(): Boolean {
            return mParams?.areaSensitive ?: false
        }

        fun isAccEnabled(): Boolean {
            return mParams?.accEnabled ?: false
        }
    }

    fun getAstrolabeConfig(): AstrolabeConfig {
        // Builds a new object on each call; the Astrolabe fields are read at call time, while the
        // App values keep whatever they held on first access.
        return AstrolabeConfig()
            .setAreaSensitive(App.isAreaSensitive())
            .setUseDeviceName(App.globalUseDeviceName())
            .setArea(Astrolabe.internalArea.value)
            .setRegion(Astrolabe.region)
            .setChannel(Astrolabe.channel)
            .setAId(Astrolabe.accountId)
            .setUserDeviceId(Astrolabe.userDeviceId)
            .setUserId(Astrolabe.userId)
            .setPlatform("Android")
            .setBrand(Device.getDeviceBrand())
            .setCpuArchitecture(Device.cpuArch)
            .setDeviceId(Device.deviceId)
            .setDeviceModel(Device.getDeviceModel())
            .setDeviceName(Device.getDeviceName())
            .setIsRoot(Device.isRoot)
            .setPackageName(Device.App.packageName)
            .setRom(Device.romName)
            .setSystemVersion("Android ${Device.getOsVersion()},level ${Device.getApiLevel()}")
            .setAppId(App.appId)
            .setLifecycleId(App.lifecycleId)
            .setAppVersion(App.appVersionName)
            .setSymbolId(App.symbolId)
            .setCompileType(App.compileType)
    }

}
