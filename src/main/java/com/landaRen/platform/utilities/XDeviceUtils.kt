package com.landaren.platform.utilities

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import java.io.File

/**
 * Device facts the SDK reports; memory in bytes, below 0 when unknown.
 */
object XDeviceUtils {
    /** The Android system property name, or null when it is unset or can't be read. */
    fun getSystemProperty(name: String): String? = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, name) as? String
    } catch (e: Exception) {
        null
    }?.takeIf { it.isNotEmpty() }

    /** What the Java heap may still grow by: its limit less what is in use. */
    fun getJavaHeapMemRemaining(): Long = runCatching {
        val runtime = Runtime.getRuntime()
        runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
    }.getOrDefault(-1L)

    fun getRamSpaceRemaining(context: Context): Long = runCatching {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        info.availMem
    }.getOrDefault(-1L)

    @JvmStatic
    fun getDeviceManufacturer(): String = Build.MANUFACTURER ?: ""

    /** The build's display id, which on a maker's ROM names its OS and version. */
    @JvmStatic
    fun getManufacturerOSVersion(context: Context): String = Build.DISPLAY ?: ""

    fun getScreenResolutionX(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenResolutionY(context: Context): Int = context.resources.displayMetrics.heightPixels

    /** The name the user gave the device, else its model. */
    fun getDeviceName(context: Context): String = runCatching {
        android.provider.Settings.Global.getString(context.contentResolver, "device_name")
    }.getOrNull() ?: Build.MODEL ?: "unknown"

    /** The SIM operator's MCC+MNC, "unknown" without one. */
    fun getOperatorType(context: Context): String = runCatching {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperator
    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: "unknown"

    /** "wifi", "2g".."5g", "ethernet", "none" or "other". */
    fun getNetworkType(context: Context): String = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                when ((context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).dataNetworkType) {
                    TelephonyManager.NETWORK_TYPE_NR -> "5g"
                    TelephonyManager.NETWORK_TYPE_LTE -> "4g"
                    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA -> "2g"
                    else -> "3g"
                }
            else -> "other"
        }
    }.getOrDefault("other")

    /** The value of the line of /proc/cpuinfo whose key is type (e.g. "hardware"), else the board's SoC. */
    fun getCpuModel(type: String): String = runCatching {
        File("/proc/cpuinfo").readLines().firstOrNull { it.substringBefore(':').trim().equals(type, true) }
            ?.substringAfter(':')?.trim()
    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: (if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else Build.HARDWARE) ?: ""

    fun getCpuCores(): Int = Runtime.getRuntime().availableProcessors()

    fun getTotalRamSpace(context: Context): Long = runCatching {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        info.totalMem
    }.getOrDefault(-1L)

    /** How many emulator signs the build shows (0: none). */
    fun isEmulator(context: Context): Int = listOf(
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator"),
        Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for"),
        Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu",
        Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("emulator"),
        getSystemProperty("ro.kernel.qemu") == "1"
    ).count { it }
}
