/*
 * Reports the device's connection class and a Wi-Fi hardware address as plain strings.
 * getNetworkType needs the network-state permission, walks the known networks and maps the first
 * Wi-Fi or recognised cellular one to a label, falling back to "other". getLocalMacAddress tries
 * three sources in turn: it reads the wlan0 interface by enumerating interfaces, then by looking
 * it up by name, then by reading its address file under /sys. It stops at the first non-empty
 * result. The calls share no state, so they can run in any order.
 */
package com.landaren.aerial.core.param.util

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.util.Log
import com.landaren.aerial.core.utils.LogUtil
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

internal object NetworkParamUtil {
    private const val TAG = "NetworkParamUtil"

    /**
     * Returns null only when the permission is missing. Every other outcome ends in "other",
     * including a disconnected or absent active network, an exception, and a cellular subtype
     * outside the lists below.
     */
    fun getNetworkType(context: Context): String? {
        if (!CommonUtil.allPermissionsGranted(context, listOf(Manifest.permission.ACCESS_NETWORK_STATE))) {
            return null
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        if (cm is ConnectivityManager) {
            try {
                // Transports come from each network's own capabilities, but the cellular
                // generation always comes from the active network's subtype.
                val activeNetworkInfo = cm.activeNetworkInfo
                val alNetworks = cm.allNetworks
                if (activeNetworkInfo != null) {
                    if (activeNetworkInfo.isConnected) {
                        // The order of allNetworks decides the result. The first network whose
                        // capabilities report Wi-Fi returns "WiFi" at once, even if a cellular one
                        // follows. A cellular network whose subtype matches no list lets the loop
                        // move on.
                        alNetworks.forEach { network->
                            val caps = cm.getNetworkCapabilities(network)
                            if (caps != null) {
                                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                    return@getNetworkType "WiFi"
                                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                    val status = activeNetworkInfo.subtype
                                    // Raw integers here are compared as they stand, alongside the
                                    // named constants. Example: an active subtype equal to
                                    // NETWORK_TYPE_LTE on a cellular network yields "4G".
                                    if (status == TelephonyManager.NETWORK_TYPE_GPRS || status == TelephonyManager.NETWORK_TYPE_CDMA || status == TelephonyManager.NETWORK_TYPE_EDGE
                                        || status == 7 || status == 11 || status == 16
                                    ) {
                                        return@getNetworkType "2G"
                                    } else if (status == TelephonyManager.NETWORK_TYPE_UMTS || status == TelephonyManager.NETWORK_TYPE_EVDO_0 || status == TelephonyManager.NETWORK_TYPE_EVDO_A
                                        || status == TelephonyManager.NETWORK_TYPE_HSDPA || status == TelephonyManager.NETWORK_TYPE_HSUPA || status == TelephonyManager.NETWORK_TYPE_HSPA
                                        || status == TelephonyManager.NETWORK_TYPE_EVDO_B || status == TelephonyManager.NETWORK_TYPE_EHRPD || status == TelephonyManager.NETWORK_TYPE_HSPAP
                                        || status == 17
                                    ) {
                                        return@getNetworkType "3G"
                                    } else if (status == TelephonyManager.NETWORK_TYPE_LTE || status == TelephonyManager.NETWORK_TYPE_IWLAN
                                        || status == 19
                                    ) {
                                        return@getNetworkType "4G"
                                    } else if (status == TelephonyManager.NETWORK_TYPE_NR) {
                                        return@getNetworkType "5G"
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e:Exception){
                // A failure from the system service is logged and falls through to "other" rather
                // than null.
                LogUtil.e("getNetworkType failed, msg=${e.message}")
            }
        }
        return "other"
    }

    /**
     * The context argument is not used; the lookup relies only on the interface and file sources.
     */
    fun getLocalMacAddress(context: Context): String? {
        return getLocalMacAddressForAndroid6()
    }

    private fun getLocalMacAddressBelowAndroid6(context: Context): String? {
        try {
            val requiredPermissions = listOf(
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                "android.permission.LOCAL_MAC_ADDRESS"
            )
            if (!CommonUtil.allPermissionsGranted(context, requiredPermissions)) {
                Log.w("reyunsdk", "!!!MISSING permissions [$requiredPermissions]")
                return null
            }
            val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
            val info = wifiManager.connectionInfo ?: return null
            return info.macAddress
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Each source is tried only when the previous one gave null or an empty string. An empty byte
     * array from the first source therefore still leads on to the others.
     */
    private fun getLocalMacAddressForAndroid6():String?{
        var macAddress = getMacAddress1()
        if (macAddress == null || macAddress.isEmpty()) {
            macAddress = getMacAddress3()
            if (macAddress == null || macAddress.isEmpty()) {
                macAddress = getMacAddress2()
            }
        }
        return macAddress
    }

    private fun getMacAddress1(): String? {
        try {
            // A null enumeration becomes an empty list, so the method then returns null.
            val all = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()
            all.forEach { nif ->
                if (!nif.name.equals("wlan0", true)) return@forEach
                // A missing hardware address on the matched interface ends the search with null
                // instead of checking further interfaces.
                val macBytes = nif.hardwareAddress ?: return null
                val res1 = StringBuilder()
                for (b in macBytes) {
                    // The formatter prints a negative byte as its unsigned value, so -1 becomes
                    // "FF". Example: bytes 0x0A and -1 build "0A:FF:", and the trailing colon is
                    // then removed to give "0A:FF".
                    res1.append(String.format("%02X:", b))
                }
                if (res1.isNotEmpty()) {
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w(TAG, "getMacAddress1 failed for exception: ${e.message}")
        }
        return null
    }

    private fun getMacAddress3(): String? {
        return try {
            // A missing interface and a missing address both give null, which sends the caller on
            // to the file-reading source.
            val nwi = NetworkInterface.getByName("wlan0") ?: return null
            val macBytes = nwi.hardwareAddress ?: return null
            // Gives the same upper-case, colon-separated layout as getMacAddress1, built without a
            // trailing separator.
            macBytes.joinToString(":") { String.format("%02X", it) }
        } catch (e: Exception) {
            Log.w(TAG, "getMacAddress3 failed for ${e.message}")
            null
        }
    }

    private fun getMacAddress2(): String? {
        // This starts as an empty string, not null, so a failed read leaves it empty and triggers
        // the eth0 fallback below. The method never returns null.
        var s: String? = ""
        var str = ""
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address")
            val ir = InputStreamReader(process.inputStream)
            val li = LineNumberReader(ir)
            var line: String? = ""
            //只取读取到的第一行
            while (line != null) {
                line = li.readLine()
                if (line != null) {
                    // Trimming drops surrounding whitespace and control characters such as a
                    // trailing newline. Unlike the eth0 fallback, this value is not upper-cased.
                    str = line.trim { it <= ' ' }
                    break
                }
            }
            li.close()
            s = str
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The child process is destroyed whether or not the read succeeded.
            process?.destroy()
        }
        if (s.isNullOrEmpty()) {
            try {
                val address = CommonUtil.loadFileAsString("/sys/class/net/eth0/address")
                // Seventeen characters is the length of six colon-separated hex pairs. A shorter
                // file makes substring throw, which is logged and leaves s empty.
                s = address.uppercase(Locale.getDefault()).substring(0, 17)
            } catch (e: Exception) {
                Log.w(TAG, "getMacAddress2 failed for ${e.message}")
            }
        }
        return s
    }
}
