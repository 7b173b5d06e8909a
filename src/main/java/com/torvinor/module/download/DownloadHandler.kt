/*
 * Singleton bridge that takes JSON string commands and turns them into a live download
 * notification, finish notices, toasts and telemetry. The progress and notice entry points, and
 * onAppForward, return early while enable is false, and each parses its params with JSONObject,
 * logging a JSONException and skipping the work. Notification work goes through start,
 * updateServiceProgress, stop and showFinish with the application context, and kibanaReport
 * records start, throttled progress and stop events. lastProgressTime is shared by updateProgress
 * and stopLive so progress is reported at most once per minute in each live session.
 */
package com.torvinor.module.download

import android.app.NotificationManager
import android.content.Context
import android.widget.Toast

import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.download.utils.kibanaReport
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.language.MultiLangManager

import org.json.JSONException
import org.json.JSONObject

class DownloadHandler private constructor() {
    /**
     * When false, the gated entry points log and return with no side effects; onAppBackground does
     * not check it.
     */
    var enable: Boolean = true

    /**
     * Written by onAppForward and onAppBackground; no method in this class reads it.
     */
    var isAppForeground: Boolean = true

    /**
     * Wall-clock millis of the last progress report; 0 means none yet, so the first update of a
     * session always reports.
     */
    private var lastProgressTime: Long = 0

    fun onAppForward() {
        if (!enable) {
            ComboLog.i("enable--$enable,return")
            return
        }
        // Set only after the enable check, so a disabled handler keeps its last value.
        isAppForeground = true

        try {
            //当app回到前台时，清除下载通知
            val notificationManager = ComboApplication.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Only the finish notice (LiveService's id 102) is cancelled.
            notificationManager.cancel(102)
        } catch (e: Exception) {
            // Cancel failures are logged and swallowed, so foreground handling never throws to the
            // caller.
            ComboLog.e("cancel notification error", e)
        }
    }

    fun onAppBackground() {
        isAppForeground = false
    }

    fun getUnfinishedTasks(): String {
        return ""
    }

    fun setMaxConcurrentCount(params: String) {

    }

    fun allowCellularDownload(params: String) {

    }

    fun allowNotification(params: String) {

    }

    fun setFinishNoticeContent(params: String) {

    }

    fun setDownloadingNoticeContent(params: String) {

    }

    fun startLive(params: String) {
        if (!enable) {
            ComboLog.i("enable--$enable,return")
            return
        }

        // Localized default text, kept only when params cannot be parsed as JSON.
        var content: String = MultiLangManager.getString("combo_download_downloading")
        var title = ""
        try {
            val jsonObject = JSONObject(params)
            title = jsonObject.optString("title")
            content = jsonObject.optString("content")
        } catch (e: JSONException) {
            ComboLog.d("start live params empty", e)
        }

        start(
            ComboApplication.getContext(),
            title,
            content
        )
        // Reported even when parsing failed, since the catch block does not return.
        kibanaReport("download_start_live")
    }

    fun updateProgress(params: String) {
        if (!enable) {
            ComboLog.i("enable--$enable,return")
            return
        }

        try {
            val jsonObject = JSONObject(params)
            val title = jsonObject.optString("title")
            val content = jsonObject.optString("content")
            val progress = jsonObject.optDouble("progress")
            updateServiceProgress(
                ComboApplication.getContext(),
                title,
                content,
                progress
            )
            // With UPDATE_PROGRESS at 60000, calls at t0, t0+30s and t0+61s report only at t0 and
            // t0+61s.
            if (System.currentTimeMillis() - lastProgressTime >= UPDATE_PROGRESS) {
                kibanaReport("download_update_progress")
                lastProgressTime = System.currentTimeMillis()
            }
        } catch (e: JSONException) {
            ComboLog.e("update progress error", e)
        }
    }

    fun stopLive() {
        if (!enable) {
            ComboLog.i("enable--$enable,return")
            return
        }

        stop(ComboApplication.getContext())
        kibanaReport("download_stop_live")
        // Reset so the first progress update of the next live session reports at once.
        lastProgressTime = 0
    }

    fun showDownloadStartNotice(params: String) {
        if (!enable) {
            ComboLog.i("enable--$enable,return")
            return
        }
        try {
            val jsonObject = JSONObject(params)
            val content = jsonObject.optString("content")
            Toast.makeText(ComboApplication.getContext(), content, Toast.LENGTH_LONG)
                .show()
        } catch (e: JSONException) {
            ComboLog.e("showDownloadStartNotice error", e)
        }
    }

    fun showDownloadFinishNotice(params: String) {
        if (!enable) {
            ComboLog.i("enable--$enable,return")
            return
        }

        try {
            val jsonObject = JSONObject(params)
            val title = jsonObject.optString("title")
            val content = jsonObject.optString("content")
            // Unlike startLive, this has no localized fallback: title and content come only from
            // params.
            showFinish(
                ComboApplication.getContext(),
                title,
                content
            )
        } catch (e: JSONException) {
            ComboLog.e("update progress error", e)
        }
    }

    fun createDownloadTasks(params: String) {

    }

    fun pauseAllDownloadTask() {

    }

    fun restartAllDownloadTask() {

    }

    fun pauseDownloadTasks(params: String) {

    }

    fun restartDownloadTasks(params: String) {

    }

    fun deleteDownloadTasks(params: String) {

    }

    fun init() {

    }

    /**
     * A Kotlin object is initialized lazily on first access, and the JVM makes that thread-safe,
     * so the constructor runs once.
     */
    private object DownloadHandlerHolder {
        val holder = DownloadHandler()
    }

    companion object {
        /**
         * Milliseconds, one minute.
         */
        const val UPDATE_PROGRESS = 60 * 1000

        /**
         * Declared var, so callers can replace the shared instance; by default it is the holder's
         * single instance.
         */
        var instance: DownloadHandler = DownloadHandlerHolder.holder
    }
}
