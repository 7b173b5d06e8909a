/*
 * Reports whether two payment apps are present and reads a fingerprint of this app's signing
 * certificate. One app is checked through LasionConfig.wxApi; the other is checked by resolving a
 * URI scheme with the PackageManager. Both checks report the app as installed when they cannot
 * run. getSignature hashes the first signing certificate with MD5 into lower-case hex.
 */
package com.landaren.sdk.payplatform.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.landaren.sdk.payplatform.LasionConfig
import java.security.MessageDigest
import org.json.JSONObject

object InstallStateUtils {

    private const val WECHAT_PACKAGE_NAME = "com.tencent.mm"

    /**
     * 微信/支付宝未安装
     */
    fun weChatOrAliPayNotInstall(): Boolean {
        LasionLog.d("weChatOrAliPayNotInstall")
        // True when at least one of the two apps is missing.
        return !weChatInstalled() || !aliPayInstalled()
    }

    /**
     * 微信是否安装
     */
    fun weChatInstalled(): Boolean {
        LasionLog.d("weChatInstalled")

        // With no wxApi configured, the check is skipped and the app is reported as installed.
        LasionConfig.wxApi?.let {
            if (!it.isWXAppInstalled) {
                LasionLog.d("wechat not install")
                return false
            }
        }
        return true
    }

    fun getWechatAppVersionInfo(): JSONObject {
        val jsonObject = JSONObject()
        try {
            // If the package is absent, getPackageInfo throws and the catch returns an empty
            // object. With no context, all three values are null, and org.json's put drops null
            // values, so the object is also empty.
            val pm = ContextUtils.context?.packageManager
            val pi = pm?.getPackageInfo(WECHAT_PACKAGE_NAME, PackageManager.GET_META_DATA)

            jsonObject.put("wx_version_name", pi?.versionName)
            jsonObject.put("wx_version_code", pi?.versionCode)
            jsonObject.put("wx_long_version_code", pi?.longVersionCode)

            return jsonObject
        } catch (e: Exception) {
            LasionLog.d("getWechatAppVersionInfo error:$e")
        }
        return jsonObject
    }

    /**
     * 支付宝是否安装
     */
    fun aliPayInstalled(): Boolean {
        LasionLog.d("aliPayInstalled")

        // Without a context, the app is assumed to be installed.
        val activity = ContextUtils.context ?: return true

        val uri = Uri.parse("alipays://platformapi/startApp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // The app counts as installed when some activity can handle a VIEW intent for this scheme
        // URI.
        return intent.resolveActivity(activity.packageManager)?.let {
            true
        } ?: run {
            LasionLog.d("alipay not install")
            false
        }
    }

    /**
     * 获取签名
     */
    fun getSignature(context: Context): String {
        return try {
            val pkgInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)

            // Only the first entry of apkContentsSigners is hashed. Missing signing info gives an
            // empty string.
            pkgInfo.signingInfo?.apkContentsSigners?.get(0)?.run{
                bytes2MD5(this.toByteArray())
            } ?: ""
        } catch (e: Exception) {
            LasionLog.w("getSignature", e)
            ""
        }
    }

    /**
     * 字节数组转成16进制字符串
     * @param byteStr 需要转换的字节数组
     * @return  转换后的Md5完整字符串
     */
    private fun bytes2MD5(byteStr: ByteArray): String {
        var md5StrBuff = StringBuffer()
        try {
            var messageDigest = MessageDigest.getInstance("MD5")
            messageDigest.reset()
            messageDigest.update(byteStr)
            var byteArray = messageDigest.digest()
            for (byte in byteArray) {
                // Each byte is masked to 0..255 and padded to two hex digits, so 0x0A becomes "0a"
                // rather than "a" and a 16-byte digest yields 32 characters.
                if (Integer.toHexString(0xFF and byte.toInt()).length == 1) {
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF and byte.toInt()))
                } else {
                    md5StrBuff.append(Integer.toHexString(0xFF and byte.toInt()))
                }
            }
        } catch (e: Exception) {
            // The digest is computed before anything is appended, so a failure returns an empty
            // string.
            LasionLog.w("bytes2MD5", e)
        }
        return md5StrBuff.toString()
    }
}
