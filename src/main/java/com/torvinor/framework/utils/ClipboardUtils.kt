/*
 * Exposes the system clipboard through IInvokeCallback: one call reports whether the current
 * clip's first MIME type is plain text or HTML, one returns the first item's content as a string,
 * and one clears the clip. Each first checks the disable_pasteboard config switch; the two reading
 * calls report a disabled switch, a caught exception or unsupported content as callback(-1, "")
 * rather than throwing.
 */
package com.torvinor.framework.utils

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.config.ConfigCenter

/**
 *剪切板对外接口
 */
object ClipboardUtils {

    //支持返回的数据：文本，文本同时支持html
    private val supportTypes = setOf(
        ClipDescription.MIMETYPE_TEXT_PLAIN,
        ClipDescription.MIMETYPE_TEXT_HTML
    )

     //检测剪切板是否可用
    fun checkPasteBoardType(callback: IInvokeCallback) {
        if (disablePasteBoard()) {
            callback.callback(-1, "")
        } else {
            val context = ComboApplication.getContext()
            try {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val description = clipboard?.primaryClipDescription
                if (description != null) {
                    // Only the first MIME type is checked, so a clip whose first type is
                    // unsupported fails even if a later type would match.
                    val type = description.getMimeType(0)
                    LogUtils.i("clipboard type: $type")
                    if (supportTypes.contains(type)) {
                        callback.callbackSuccess("")
                        return
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reached when the description is missing, its first type is unsupported, or an
            // exception was caught.
            callback.callback(-1, "")
        }
    }

    // 获取剪切内容
    fun getPasteBoardText(callback: IInvokeCallback) {
        if (disablePasteBoard()) {
            callback.callback(-1, "")
        } else {
            val context = ComboApplication.getContext()
            try {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    // Only the first item is read, in priority order: plain text, then HTML text,
                    // then, when the first MIME type is supported and the item carries a URI, the
                    // text coerceToText derives from it.
                    val item = clipboard.primaryClip?.getItemAt(0)
                    item?.text?.let {
                        callback.callbackSuccess("", it.toString())
                        return
                    }
                    item?.htmlText?.let {
                        callback.callbackSuccess("", it.toString())
                        return
                    }
                    val type = clipboard.primaryClipDescription?.getMimeType(0)
                    if (supportTypes.contains(type) && item?.uri != null) {
                        val path = item?.coerceToText(context)?.toString() ?: ""
                        callback.callbackSuccess("", path)
                        return
                    }
                } else {
                    LogUtils.i("clipboard has null")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            callback.callback(-1, "")
        }
    }

    // 清除剪切板数据
    fun clearPasteBoardText() {
        // Does nothing while disabled; any exception from the service lookup or clearPrimaryClip
        // is printed and swallowed.
        if (!disablePasteBoard()) {
                val context = ComboApplication.getContext()
            try {
                val clipboard =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                clipboard?.clearPrimaryClip()
                LogUtils.i("clipboard clear")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    //读取配置 disable_pasteboard，为 "true" 时禁用剪切板
    private fun disablePasteBoard(): Boolean {
        // The value is stringified and compared to "true" case-sensitively, so a string "true" or
        // a Boolean true disables the clipboard, while a missing key or "TRUE" leaves it enabled.
        return ConfigCenter.prodConfig()
            .config["disable_pasteboard"]?.toString().equals("true")
    }

}
