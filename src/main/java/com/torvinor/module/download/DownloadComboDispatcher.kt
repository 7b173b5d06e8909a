/*
 * Routes the engine's download calls to DownloadHandler by method name and forwards the app's
 * foreground and background changes to it. invoke covers the action calls, and invokeReturn
 * answers get_unfinished_tasks at once as a string. An unknown name gets a -10 reply: always from
 * invokeReturn, and from invoke only when index is non-negative.
 */
package com.torvinor.module.download

import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.InvokeCallback
import com.landaren.combo.framework.LifecycleObservable

/**
 * "download_*" calls of the engine, and the app's foreground and background for DownloadHandler.
 */
object DownloadComboDispatcher : LifecycleObservable.ApplicationLifecycleCallback(), IComboDispatcher {
    /**
     * A getter, so each call reads DownloadHandler.instance at that moment instead of a value
     * captured when this object was created.
     */
    private val handler get() = DownloadHandler.instance

    override fun invoke(methodName: String, params: String?, index: Int) {
        // A null params becomes an empty string, so every handler method receives a non-null
        // String.
        val localParams = params ?: ""
        when (methodName) {
            "init" -> handler.init()
            "start_live" -> handler.startLive(localParams)
            "update_progress" -> handler.updateProgress(localParams)
            "stop_live" -> handler.stopLive()
            "show_download_start_notice" -> handler.showDownloadStartNotice(localParams)
            "show_download_finish_notice" -> handler.showDownloadFinishNotice(localParams)
            "set_max_concurrent_count" -> handler.setMaxConcurrentCount(localParams)
            "allow_cellular_download" -> handler.allowCellularDownload(localParams)
            "allow_notification" -> handler.allowNotification(localParams)
            "set_finish_notice_content" -> handler.setFinishNoticeContent(localParams)
            "set_downloading_notice_content" -> handler.setDownloadingNoticeContent(localParams)
            "create_download_tasks" -> handler.createDownloadTasks(localParams)
            "pause_all_download_task" -> handler.pauseAllDownloadTask()
            "restart_all_download_task" -> handler.restartAllDownloadTask()
            "pause_download_tasks" -> handler.pauseDownloadTasks(localParams)
            "restart_download_tasks" -> handler.restartDownloadTasks(localParams)
            "delete_download_tasks" -> handler.deleteDownloadTasks(localParams)
            else -> if (index >= 0) {
                // With a negative index no callback is made, so an unknown method is dropped
                // silently; otherwise the engine gets code -10 under the name download_<method>.
                InvokeCallback(index, "download_$methodName").callback(-10, "no such method: download_$methodName")
            }
        }
    }

    /**
     * Unlike invoke, the unknown-method JSON names the bare method and this class rather than the
     * download_ prefix.
     */
    override fun invokeReturn(methodName: String, params: String?): String {
        return when (methodName) {
            "get_unfinished_tasks" -> handler.getUnfinishedTasks()
            else -> "{\"ret\":\"-10\",\"msg\":\"no such method: $methodName found in ${javaClass.name}\"}"
        }
    }

    override fun onForeground() = handler.onAppForward()

    override fun onBackground() = handler.onAppBackground()
}
