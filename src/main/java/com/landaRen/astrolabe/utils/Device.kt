/*
 * Collects device, OS, network and app details through one singleton that reads Build fields,
 * system settings, the connectivity service and /system/build.prop. init must be given a Context
 * first: until then the device name and app info come back "", and the network checks return false
 * or Unknown. Passing true to setUseDeviceInfo makes the brand, manufacturer, model, name, OS and
 * API getters return "". The lazy values (deviceId, romName, isRoot, cpuArch and the App fields)
 * are computed once on first access, ignore that switch, and keep whatever they got then.
 */
package com.landaren.astrolabe.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import java.util.UUID

object Device {

    var clientType = "android"

    const val UNKNOWN = "Unknown"
    const val WIFI = "WiFi"
    /**
     * Preference key under which the generated device id is kept, so the same id comes back across
     * launches.
     */
    private const val DEVICE_ID = "device_id"

    private var deviceBrand = ""
    private var deviceManufacturer = ""
    private var deviceName = ""
    private var deviceModel = ""

    /**
     * Null until init runs; context-dependent members fall back to "", false or Unknown while it
     * is null.
     */
    private var mContext: Context? = null

    private var enable = true

    fun init(context: Context) {
        mContext = context
    }

    /**
     * The parameter is inverted: passing true clears enable, and then the device-info getters
     * return "".
     */
    fun setUseDeviceInfo(disable: Boolean) {
        enable = !disable
    }

    /**
     * Reuses a stored id, or generates a UUID and writes it with apply() on first use. If
     * getSPImpl returns null on first access, "" is cached for the rest of the process.
     */
    val deviceId: String by lazy {
        val spImpl = BaseUtils.getSPImpl()
        spImpl?.let {
            var deviceId = it.getString(DEVICE_ID, "")
            if (deviceId.isNullOrEmpty()) {
                deviceId = genRandomDeviceId()
                it.edit().putString(DEVICE_ID, deviceId).apply()
            }
            deviceId
        } ?: ""
    }

    fun getDeviceBrand(): String {
        return if (enable) {
            strOrUnknown(Build.BRAND)
        } else {
            ""
        }
    }

    fun getDeviceManufacturer(): String {
        return if (enable) {
            strOrUnknown(Build.MANUFACTURER)
        } else {
            ""
        }
    }

    private fun getDeviceProduct(): String {
        return if (enable) {
            strOrUnknown(Build.MODEL)
        } else {
            ""
        }
    }

    /**
     * Above API 31 (S) this reads Settings.Global.DEVICE_NAME; on 31 and below it reads the secure
     * "bluetooth_name" setting. An empty value or any exception gives Unknown, and a missing
     * context gives "".
     */
    fun getDeviceName(): String {
        return if (enable) {
            mContext?.run {
                try {
                    val name = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                        Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
                    } else {
                        Settings.Secure.getString(contentResolver, "bluetooth_name")
                    }
                    if (TextUtils.isEmpty(name)) {
                        UNKNOWN
                    } else {
                        name
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    UNKNOWN
                }
            } ?: ""
        } else {
            ""
        }
    }

    /**
     * Joins the three parts with spaces, and each empty part becomes Unknown. For example,
     * manufacturer "M", brand "B" and an empty Build.MODEL give "M B Unknown".
     */
    fun getDeviceModel(): String {
        return if (enable) {
            getDeviceManufacturer() + " " + getDeviceBrand() + " " + getDeviceProduct()
        } else {
            ""
        }
    }

    /**
     * The checks run in order and the first match wins, so a build that sets both MIUI and EMUI
     * keys reports MIUI. Each check reads build.prop again.
     */
    val romName: String by lazy {
        when {
            isMIUI() -> "MIUI"
            isEMUI() -> "EMUI"
            isFlyme() -> "Flyme"
            else -> UNKNOWN
        }
    }

    val isRoot: Boolean by lazy {
        isRootImpl()
    }

    fun getOsVersion(): String {
        return if (enable) {
            return strOrUnknown(Build.VERSION.RELEASE)
        } else {
            ""
        }
    }

    fun getApiLevel(): String {
        return if (enable) {
            return strOrUnknown(Build.VERSION.SDK_INT.toString())
        } else {
            ""
        }
    }

    /**
     * Index 0 is the ABI the device lists first in SUPPORTED_ABIS.
     */
    val cpuArch: String by lazy {
        if (Build.SUPPORTED_ABIS.isNotEmpty()) {
            strOrUnknown(Build.SUPPORTED_ABIS[0])
        } else UNKNOWN
    }

    /**
     * Relies on the deprecated activeNetworkInfo. It is false when there is no context or no
     * active network.
     */
    @SuppressLint("MissingPermission")
    fun isNetworkAvailable(): Boolean {
        val context = mContext ?: return false
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
        return activeNetworkInfo.isAvailable
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    fun getNetworkType(): String {
        // The active network must be connected, or Unknown is returned before any scanning. After
        // that, networks from allNetworks are visited in order, and the first one with Wi-Fi
        // transport, or with cellular transport and a known subtype, decides the answer.
        try {
            mContext?.run {
                val connectivityManager =
                    getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val activeNetworkInfo: NetworkInfo?
                val networkInfo: MutableList<Network>
                if (connectivityManager != null) {
                    activeNetworkInfo = connectivityManager.activeNetworkInfo
                    networkInfo = connectivityManager.allNetworks.toMutableList()
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
                        return UNKNOWN
                    }
                    for (n in networkInfo) {
                        val nc = connectivityManager.getNetworkCapabilities(n)
                        if (nc != null) {
                            when {
                                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                                    return WIFI
                                }
                                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                                    // The subtype always comes from the active network's info, not
                                    // from the network n being examined.
                                    val subtype = activeNetworkInfo?.subtype
                                    // A cellular subtype outside these groups falls to continue,
                                    // so the loop moves on to the next network instead of
                                    // returning.
                                    return when {
                                        subtype == TelephonyManager.NETWORK_TYPE_GPRS
                                                || subtype == TelephonyManager.NETWORK_TYPE_EDGE
                                                || subtype == TelephonyManager.NETWORK_TYPE_CDMA
                                                || subtype == TelephonyManager.NETWORK_TYPE_1xRTT
                                                || subtype == TelephonyManager.NETWORK_TYPE_IDEN
                                                || subtype == TelephonyManager.NETWORK_TYPE_GSM -> "2G"
                                        subtype == TelephonyManager.NETWORK_TYPE_UMTS || subtype == TelephonyManager.NETWORK_TYPE_EVDO_0
                                                || subtype == TelephonyManager.NETWORK_TYPE_EVDO_A
                                                || subtype == TelephonyManager.NETWORK_TYPE_HSDPA
                                                || subtype == TelephonyManager.NETWORK_TYPE_HSUPA
                                                || subtype == TelephonyManager.NETWORK_TYPE_HSPA
                                                || subtype == TelephonyManager.NETWORK_TYPE_TD_SCDMA
                                                || subtype == TelephonyManager.NETWORK_TYPE_EVDO_B
                                                || subtype == TelephonyManager.NETWORK_TYPE_HSPAP
                                                || subtype == TelephonyManager.NETWORK_TYPE_EHRPD -> "3G"
                                        subtype == TelephonyManager.NETWORK_TYPE_LTE
                                                || subtype == TelephonyManager.NETWORK_TYPE_IWLAN
                                                // LTE carrier aggregation, hidden in the public SDK
                                                || subtype == 19 -> "4G"
                                        subtype == TelephonyManager.NETWORK_TYPE_NR -> "5G"
                                        else -> continue
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached when there is no context, no ConnectivityManager, or no network matched a
            // category.
            return UNKNOWN
        } catch (e: Exception) {
            e.printStackTrace()
            return UNKNOWN
        }
    }

    /**
     * Fixed locations where an su binary is commonly installed. isRootImpl checks them in this
     * order.
     */
    private val suPathname = arrayOf(
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
        "/system/xbin/su",
        "/system/bin/su",
        "/system/bin/.ext/su",
        "/system/bin/failsafe/su",
        "/system/sd/xbin/su",
        "/system/usr/we-need-root/su",
        "/sbin/su",
        "/su/bin/su"
    )

    /**
     * True if any one of the three MIUI keys is present. An unreadable build.prop gives false.
     */
    internal fun isMIUI(): Boolean {
        return try {
            val prop = Device.envProperties()
            (prop.getProperty("ro.miui.ui.version.code", null) != null
                    || prop.getProperty("ro.miui.ui.version.name", null) != null
                    || prop.getProperty("ro.miui.internal.storage", null) != null)
        } catch (e: Exception) {
            false
        }
    }

    internal fun isEMUI(): Boolean {
        return try {
            val prop = Device.envProperties()
            prop.getProperty("ro.build.hw_emui_api_level", null) != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * getMethod throws when Build has no hasSmartBar method, so reaching the return means the
     * method exists and the result is true.
     */
    internal fun isFlyme(): Boolean {
        try {
            val method = Build::class.java.getMethod("hasSmartBar")
            return method != null
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Loads Environment.getRootDirectory()/build.prop fresh on each call. A read failure
     * propagates, and the ROM checks catch it as false.
     */
    private fun envProperties(): Properties {
        return Properties().apply {
            FileInputStream(
                File(Environment.getRootDirectory(), "build.prop")
            ).use { fis ->
                load(fis)
            }
        }
    }

    /**
     * Both null and "" give the literal "Unknown", which equals UNKNOWN; any other string passes
     * through unchanged.
     */
    internal fun strOrUnknown(str: String?): String {
        return if (TextUtils.isEmpty(str)) {
            return "Unknown"
        } else str!!
    }

    /**
     * Returns a new random UUID on every call, 36 characters including four hyphens.
     */
    internal fun genRandomDeviceId(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Returns true as soon as one path exists. No path found, or any exception, gives false.
     */
    internal fun isRootImpl(): Boolean {
        try {
            for (path in suPathname) {
                val suFile = File(path)
                if (suFile.exists()) {
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }

    @SuppressLint("MissingPermission")
    object App {
        /**
         * Cached on first access: if that happens before init, or the package lookup throws, ""
         * stays for the process.
         */
        val appVersionName: String by lazy {
            try {
                mContext?.let {
                    it.packageManager.getPackageInfo(it.packageName, 0).versionName
                } ?: ""
            } catch (e: Exception) {
                ""
            }
        }

        val packageName: String by lazy {
            mContext?.packageName ?: ""
        }

        @Suppress("DEPRECATION")
        fun getFreeMemorySize(): Long {
            val runtime = Runtime.getRuntime()
            return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        }

        /**
         * Free bytes on the data partition, or -1 if a SecurityException is thrown.
         */
        fun getFreeDiskSize(): Long {
            return try {
                Environment.getDataDirectory().freeSpace
            } catch (e: SecurityException) {
                -1
            }
        }

        /**
         * A fresh UUID on each call with hyphens stripped, giving 32 hex characters. It is
         * unrelated to deviceId.
         */
        fun getReportId(): String {
            return genRandomDeviceId().replace("-", "")
        }

    }
}
