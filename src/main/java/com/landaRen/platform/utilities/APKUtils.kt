/*
 * Reads the running app's identity from the package manager: package name, display label, version
 * name and code, and an MD5 hex digest of the first signing certificate. Each lookup catches any
 * exception, logs it and returns a fallback instead of throwing: "unknown" for label and version
 * name, -99 for version code, an empty string for the signature. The object keeps no state beyond
 * its log tag, so the calls can be made in any order.
 */
package com.landaren.platform.utilities

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.text.TextUtils
import android.util.Log
import java.security.MessageDigest

internal object APKUtils {
    private const val TAG = "APKUtils"

    fun getPackageName(context: Context): String {
        return context.packageName
    }

    fun getAppName(context: Context): String {
        return try {
            val packageManager: PackageManager = context.packageManager
            val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(
                context.packageName, 0
            )
            packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (e: Exception) {
            Log.i(TAG, e.stackTraceToString())
            "unknown"
        }
    }


    fun getVersionName(context: Context): String {
        var versionName = ""
        try {
            versionName =
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            Log.i(TAG, e.stackTraceToString())
        }
        // A failed lookup and a null or empty name both end up as "unknown", so callers never
        // receive an empty string.
        if (TextUtils.isEmpty(versionName)) {
            versionName = "unknown"
        }
        return versionName
    }

    /**
     * Get versionCode of app
     */
    fun getVersionCode(context: Context): Int {
        var versionCode = 0
        try {
            versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            Log.i(TAG, e.stackTraceToString())
        }
        // A code of 0, whether it was read or left over after an exception, is reported as -99.
        if (versionCode == 0) {
            versionCode = -99
        }
        return versionCode
    }

    /**
     * Get MD5 of the app's first signing certificate
     */
    fun getSignature(context: Context): String {
        try {
            val signatures: Array<out Signature>?
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            // A null signingInfo falls through to the empty-string result. An empty signer array
            // makes index 0 throw, and the catch turns that into the same empty result.
            signatures = packageInfo.signingInfo?.apkContentsSigners
            if (signatures != null) {
                return bytes2MD5(signatures[0].toByteArray())
            }
        } catch (e: Exception) {
            Log.w(TAG, e.stackTraceToString())
        }
        return ""
    }

    private fun bytes2MD5(byteStr: ByteArray): String {
        val stringBuffer = StringBuffer()
        try {
            val md5: MessageDigest = MessageDigest.getInstance("MD5")
            md5.reset()
            md5.update(byteStr)
            val byteArray = md5.digest()
            //通过使用 数组中的字节来创建 字符串
            //对象
            for (i in byteArray.indices) {
                // Masking with 0xFF maps the signed byte into 0..255, so -1 becomes 255 and prints
                // as "ff". A value below 16, such as 10, prints as "a" and gets a leading zero,
                // which keeps two digits per byte and 32 characters for the digest.
                val hex: Int = byteArray[i].toInt() and 0xFF
                if (Integer.toHexString(hex).length == 1) {
                    stringBuffer.append("0").append(Integer.toHexString(hex))
                } else {
                    stringBuffer.append(Integer.toHexString(hex))
                }
            }
        } catch (ex: Exception) {
            Log.w(TAG, ex.stackTraceToString())
        }
        return stringBuffer.toString()
    }

}
