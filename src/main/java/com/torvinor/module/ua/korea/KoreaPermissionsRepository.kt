/*
 * Keeps the state flags for the Korea permissions notice in a private SharedPreferences file and
 * fetches the permission group list over the network. Flag readers catch exceptions, log them and
 * return false, except hadPreexistingUaData, which returns true. Writers use commit, so each write
 * is finished before the call returns. Saving resolved, shown or agreed also clears pending_retry,
 * and saveAgreed sets shown and resolved too. fetchPermissions passes the response through
 * parseGroups and reports an empty or invalid list as a failure.
 */
package com.torvinor.module.ua.korea

import android.content.Context
import android.content.SharedPreferences
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo

/**
 * 韩服接入权限：持久化 agreed / resolved / shown / pending_retry 等标记与安装时 UA 数据快照，
 * 并封装权限列表接口的拉取。
 */
internal object KoreaPermissionsRepository {
    const val TAG = "KoreaPermissions"
    /**
     * Both preferences() and captureInstallState open this same file.
     */
    const val SP_FILE = "korea_permissions"
    const val SP_KEY_AGREED = "agreed"
    const val SP_KEY_RESOLVED = "resolved"
    const val SP_KEY_SHOWN = "shown"
    const val SP_KEY_PREEXISTING_UA = "preexisting_ua"
    const val SP_KEY_PENDING_RETRY = "pending_retry"

    /**
     * 韩服权限列表接口在 combo URL 配置中的 key，由 [permissionsUrl] 读取。
     */
    const val URL_KEY = "comboKrPermissions"

    /**
     * Opens the file through the application context on every call; no reference is kept here.
     */
    private fun preferences(): SharedPreferences =
        ComboApplication.getContext()
            .getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)

    /**
     * 首次调用时记录 "user_agreement" SP 中是否已有以 "protocol_" 开头且非空的字符串数据，
     * 作为安装时状态的快照；已经记录过就不再覆盖。
     */
    fun captureInstallState(context: Context) {
        // Uses the context passed in, not the application context that preferences() uses.
        val sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
        // Any stored value, true or false, means the snapshot already exists, so later calls
        // cannot overwrite it, even after agreement data appears.
        if (sp.contains(SP_KEY_PREEXISTING_UA)) return
        val uaSp = context.getSharedPreferences("user_agreement", Context.MODE_PRIVATE)
        // For example, {"protocol_a": "x"} gives true, while {"protocol_a": ""} or {"protocol_b":
        // 1} gives false; keys without the prefix are ignored.
        val hasUaData = uaSp.all.any { (key, value) ->
            key.startsWith("protocol_") && value is String && value.isNotEmpty()
        }
        // Commit writes synchronously, so the read that follows in hadPreexistingUaData sees the
        // snapshot.
        sp.edit().putBoolean(SP_KEY_PREEXISTING_UA, hasUaData).commit()
    }

    /**
     * 安装时是否已经存在本地 UA 数据。
     * 出错按"有"处理。
     */
    fun hadPreexistingUaData(): Boolean {
        return try {
            val context = ComboApplication.getContext()
            // Capturing first ensures the flag exists before it is read; if the capture throws,
            // the catch below answers true.
            captureInstallState(context)
            preferences().getBoolean(SP_KEY_PREEXISTING_UA, false)
        } catch (th: Exception) {
            ComboLog.i("$TAG read install state failed", th)
            // On any error, UA data is treated as present.
            true
        }
    }

    fun isResolved(): Boolean {
        return try {
            preferences().getBoolean(SP_KEY_RESOLVED, false)
        } catch (th: Exception) {
            ComboLog.i("$TAG read resolved flag failed", th)
            false
        }
    }

    fun saveResolved() {
        try {
            preferences().edit()
                .putBoolean(SP_KEY_RESOLVED, true)
                .remove(SP_KEY_PENDING_RETRY)
                .commit()
        } catch (th: Exception) {
            ComboLog.i("$TAG save resolved flag failed", th)
        }
    }

    fun isShown(): Boolean {
        return try {
            preferences().getBoolean(SP_KEY_SHOWN, false)
        } catch (th: Exception) {
            ComboLog.i("$TAG read shown flag failed", th)
            false
        }
    }

    fun saveShown() {
        try {
            preferences().edit()
                .putBoolean(SP_KEY_SHOWN, true)
                .remove(SP_KEY_PENDING_RETRY)
                .commit()
        } catch (th: Exception) {
            ComboLog.i("$TAG save shown flag failed", th)
        }
    }

    fun isAgreed(): Boolean {
        return try {
            preferences().getBoolean(SP_KEY_AGREED, false)
        } catch (th: Exception) {
            ComboLog.i("$TAG read agreed flag failed", th)
            false
        }
    }

    fun saveAgreed() {
        try {
            preferences().edit()
                .putBoolean(SP_KEY_AGREED, true)
                .putBoolean(SP_KEY_SHOWN, true)
                .putBoolean(SP_KEY_RESOLVED, true)
                .remove(SP_KEY_PENDING_RETRY)
                .commit()
        } catch (th: Exception) {
            ComboLog.i("$TAG save agreed flag failed", th)
        }
    }

    fun isPendingRetry(): Boolean {
        return try {
            preferences().getBoolean(SP_KEY_PENDING_RETRY, false)
        } catch (th: Exception) {
            ComboLog.i("$TAG read pending retry failed", th)
            false
        }
    }

    fun savePendingRetry() {
        try {
            // Only sets the flag; it stays set until saveResolved, saveShown or saveAgreed removes
            // it.
            preferences().edit()
                .putBoolean(SP_KEY_PENDING_RETRY, true)
                .commit()
        } catch (th: Exception) {
            ComboLog.i("$TAG save pending retry failed", th)
        }
    }

    /**
     * 读取 combo URL 配置中的韩服权限列表接口地址。未下发、为空或读取失败都返回 null。
     */
    fun permissionsUrl(): String? {
        val url = try {
            ConfigCenter.currentConfig().optUrl(URL_KEY)
        } catch (th: Exception) {
            ComboLog.i("$TAG read combo URL config $URL_KEY failed", th)
            null
        }
        // The blank case is only logged here; the null is returned below.
        if (url.isNullOrBlank()) {
            ComboLog.i("$TAG combo URL config $URL_KEY empty, skip")
        }
        // A whitespace-only value such as "  " returns null, the same as a missing key.
        return url?.takeIf { it.isNotBlank() }
    }

    /**
     * 拉取韩服权限列表接口；结果经 [KoreaPermissionsEntityHelper.parseGroups] 过滤，
     * 没有有效分组时按失败回调。
     */
    fun fetchPermissions(url: String, callback: ComboResponseCallback<List<KoreaPermissionGroup>>) {
        ComboLog.i("$TAG request begin: env=${ConfigCenter.currentConfig().env}, clientType=${SDKInfo.getClientType()}")
        ComboNetClient.default()
            .requestUrl(url)
            .withClientConfig { }
            .withRequestConfig { }
            .enqueue(FetchPermissionsCallback(callback))
    }

    private class FetchPermissionsCallback(
        private val callback: ComboResponseCallback<List<KoreaPermissionGroup>>,
    ) : ComboResponseCallback<List<KoreaPermissionGroup>>() {

        override fun onSuccess(body: List<KoreaPermissionGroup>?) {
            // parseGroups turns null, empty or fully filtered bodies into null, which is reported
            // as a failure with code -1.
            KoreaPermissionsEntityHelper.parseGroups(body).adaptCallbackToPermissions()
        }

        override fun onFailure(errCode: Int, t: Throwable) {
            // Only class names are logged; for example, a timeout wrapped in another exception
            // logs "OuterName -> InnerName".
            ComboLog.i("$TAG request failure: ${failureTypes(t)}")
            callback.onFailure(errCode, t)
        }

        private fun List<KoreaPermissionGroup>?.adaptCallbackToPermissions() {
            if (this == null) {
                callback.onFailure(-1, RuntimeException("invalid permissions response"))
            } else {
                callback.onSuccess(this)
            }
        }
    }

    /** 拼出异常及其 cause 链（最多 4 层）的类名，用于日志。 */
    private fun failureTypes(t: Throwable?): String {
        val names = mutableListOf<String>()
        var cur = t
        // The limit of four caps the log text and also bounds the loop if a cause chain refers
        // back to an earlier exception.
        while (cur != null && names.size < 4) {
            names += cur.javaClass.simpleName
            cur = cur.cause
        }
        return names.joinToString(" -> ")
    }
}
