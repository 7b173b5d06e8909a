package com.torvinor.module.platform

import android.app.AlertDialog
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * The SDK's native alerts: a plain one-button dialog, or the "Common.AlertNative" UI (registered
 * by its caller) with a confirm and a close button and an optional check box.
 */
object CommonUIManager {
    interface IAlertAction {
        fun onConfirmButtonClick(jsonObject: JSONObject?, normalCallback: INormalCallback?)
        fun onCloseButtonClick(jsonObject: JSONObject?, normalCallback: INormalCallback?)
        fun onBackPressed()
    }

    class Alert(val content: String, val confirm: String, val checkBox: String, val showCheckBox: Boolean, val cancelable: Boolean, val action: IAlertAction)

    /** The alert "Common.AlertNative" shows now. */
    @Volatile
    var currentAlert: Alert? = null
        private set

    fun showDefaultNativeAlert(content: String?, button: String, cancelable: Boolean) {
        val activity = ComboApplication.getCurrentActivity() ?: return
        AlertDialog.Builder(activity).setMessage(content).setPositiveButton(button, null).setCancelable(cancelable).show()
    }

    fun showNativeAlert(content: String, confirm: String, checkBox: String, showCheckBox: Boolean, cancelable: Boolean, action: IAlertAction) {
        currentAlert = Alert(content, confirm, checkBox, showCheckBox, cancelable, action)
        ReplaceableUIManager.getInterfaceEvent("Common.AlertNative").showUI()
    }
}

/** The presenter an alert's Activity drives: it records the check box and hands the buttons to the alert's action. */
class CommonPresenter(val interfaceId: String) {
    val alert: CommonUIManager.Alert? = CommonUIManager.currentAlert

    fun setChecked(checked: Boolean) {
        ReplaceableUIManager.getInterfaceEvent(interfaceId).elementsManager().getElement("$interfaceId.CheckBox").isChecked = checked
    }

    fun confirm() = alert?.action?.onConfirmButtonClick(null, null)

    fun close() = alert?.action?.onCloseButtonClick(null, null)

    fun back() = alert?.action?.onBackPressed()
}
