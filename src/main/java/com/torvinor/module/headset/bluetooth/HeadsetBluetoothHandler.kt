/*
 * Works out whether audio currently plays through headphones or the speaker, and reports changes
 * with InvokeNotify under "output_port_type_change". getOutputPortType computes the current type
 * and, when the Bluetooth permission is held, registers HeadsetStatusReceiver. That receiver then
 * calls notifyHeadSetTypeChange, which reports either at once or after a 3-second recheck.
 * doNotify compares against the shared lastNotifyHeadsetType, so each distinct type is sent only
 * once in a row. requestHeadSetPermission must register the activity observer before asking, so
 * that permission and activity results reach XPermissionUtils. Every method first checks m__m and
 * may hand the call to invocationDispatch.
 */
package com.torvinor.module.headset.bluetooth

import android.Manifest
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.InvokeNotify
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.language.MultiLangManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.utilities.permissions.GotoSettingUIParam
import com.landaren.platform.utilities.permissions.IRequestPermissionResultCallback
import com.landaren.platform.utilities.permissions.RequestPermissionParam
import com.landaren.platform.utilities.permissions.TipsUIParam
import com.landaren.platform.utilities.permissions.XPermissionUtils

internal object HeadsetBluetoothHandler {

    /**
     * When set and isRedirect(n) is true, the matching method passes its arguments to
     * invocationDispatch and returns without running its body. Methods use indices 0 to 7 in
     * declaration order. The delayed recheck lambda uses 8 and the activity observer lambda uses
     * 9.
     */
    @JvmField
    var m__m: RuntimeDirector? = null

    const val BLUETOOTH_PERMISSION_REQUEST_CODE = 1000101
    /**
     * The type most recently returned or notified; it starts as the speaker. getOutputPortType
     * overwrites it directly, while doNotify compares against it. For example, if
     * getOutputPortType returned headphones and a plug event then reports headphones, nothing is
     * sent.
     */
    @JvmField
    var lastNotifyHeadsetType = HeadSetType.SPEAKER.type

    /**
     * 获取输出端口类型
     */
    fun getOutputPortType(): String {
        m__m?.let {
            if (it.isRedirect(0)) {
                return it.invocationDispatch(
                    0,
                    this,
                    *ArrayHelper.EMPTY
                ) as String
            }
        }
        // Without the permission, the answer is always the speaker and no receiver is registered.
        // Change events therefore start only once this is called again after the permission is
        // granted.
        if (headSetBluetoothPermissionOpen()) {
            lastNotifyHeadsetType = if (isHeadsetConnected()) {
                HeadSetType.HEAD_PHONES.type

            } else {
                HeadSetType.SPEAKER.type
            }
            // HeadsetStatusReceiver.register is guarded by its hasRegister flag, so calling this
            // repeatedly registers only once.
            HeadsetStatusReceiver.register(ComboApplication.getContext())

        } else {
            lastNotifyHeadsetType = HeadSetType.SPEAKER.type
        }
        return lastNotifyHeadsetType
    }

    fun headSetBluetoothPermissionOpen(): Boolean {
        m__m?.let {
            if (it.isRedirect(1)) {
                return it.invocationDispatch(
                    1,
                    this,
                    *ArrayHelper.EMPTY
                ) as Boolean
            }
        }
        val context = ComboApplication.getContext()
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31). On R (API 30)
        // and below it is treated as granted.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            true
        } else {
            XPermissionUtils.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    fun requestHeadSetPermission(callback: IInvokeCallback) {
        m__m?.let {
            if (it.isRedirect(2)) {
                it.invocationDispatch(2, this, callback)
                return
            }
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            // "0" is the same success value that the permission callback sends below.
            callback.callbackPlainText("0")
        } else {
            // The observer must exist before the request starts; otherwise the permission result
            // is never forwarded to XPermissionUtils and the callback would not fire.
            registerActivityLifeCycle()
            requestPermissionWithGotoSetting(Manifest.permission.BLUETOOTH_CONNECT, callback)
        }
    }

    fun notifyHeadSetTypeChange(headSetType: String, needVerifyAgain: Boolean = false) {
        m__m?.let {
            if (it.isRedirect(3)) {
                it.invocationDispatch(3, this, headSetType, needVerifyAgain)
                return
            }
        }
        ComboLog.d("notifyHeadSetTypeChange $headSetType |needVerifyAgain $needVerifyAgain")
        // When a recheck is asked for, the given headSetType is ignored. After 3000 ms on the main
        // looper, isHeadsetConnected decides instead. For example, unplugging wired headphones
        // while A2DP is still connected ends as headphones, so no change is sent.
        if (needVerifyAgain) {
            Handler(Looper.getMainLooper()).postDelayed({
                m__m?.let {
                    if (it.isRedirect(8)) {
                        it.invocationDispatch(
                            8,
                            null,
                            *ArrayHelper.EMPTY
                        )
                        return@postDelayed
                    }
                }
                val realHeadSetType = if (isHeadsetConnected()) {
                    HeadSetType.HEAD_PHONES.type
                } else {
                    HeadSetType.SPEAKER.type
                }
                doNotify(realHeadSetType)
            }, 3000)
        } else {
            doNotify(headSetType)
        }
    }

    private fun doNotify(headSetType: String) {
        m__m?.let {
            if (it.isRedirect(4)) {
                it.invocationDispatch(
                    4,
                    this,
                    headSetType
                )
                return
            }
        }
        // Only real changes are broadcast, and the stored value is updated before notifying.
        if (headSetType != lastNotifyHeadsetType) {
            lastNotifyHeadsetType = headSetType
            InvokeNotify.notify("output_port_type_change", headSetType)
        }
    }

    private fun registerActivityLifeCycle() {
        m__m?.let {
            if (it.isRedirect(5)) {
                it.invocationDispatch(
                    5,
                    this,
                    *ArrayHelper.EMPTY
                )
                return
            }
        }
        LifecycleManager.registerActivityObserver { o, arg ->
            m__m?.let {
                if (it.isRedirect(9)) {
                    it.invocationDispatch(
                        9,
                        null,
                        o,
                        arg
                    )
                    return@registerActivityObserver
                }
            }
            // Forwards the two activity events XPermissionUtils needs to finish a request. A
            // missing request code becomes -1 and a missing permission list becomes an empty
            // array. Events with no result data are ignored.
            if (arg == ActivityStatus.ON_REQUEST_PERMISSION_RESULT) {
                val resultDataRequest = (arg as ActivityStatus).requestPermissionResultData
                if (resultDataRequest != null) {
                    XPermissionUtils.onRequestPermissionsResult(
                        ComboApplication.getCurrentActivity(),
                        resultDataRequest.requestCode ?: -1,
                        resultDataRequest.permission?.toTypedArray() ?: arrayOf(),
                        resultDataRequest.grantResult
                    )
                }
            } else if (arg == ActivityStatus.ON_ACTIVITY_RESULT) {
                val activityResultData = (arg as ActivityStatus).activityResultData
                if (activityResultData != null) {
                    XPermissionUtils.onActivityResult(
                        ComboApplication.getCurrentActivity(),
                        activityResultData.requestCode,
                        activityResultData.resultCode,
                        activityResultData.data
                    )
                }

            }
        }

    }

    private fun requestPermissionWithGotoSetting(permission: String, callback: IInvokeCallback) {
        m__m?.let {
            if (it.isRedirect(6)) {
                it.invocationDispatch(
                    6,
                    this,
                    permission,
                    callback
                )
                return
            }
        }
        val tipsUIParam = TipsUIParam()
        // The first text is empty, followed by the localized tip text and the localized cancel and
        // confirm labels. The tips screen uses a default TipsUIParam.
        val gotoSettingUIParam = GotoSettingUIParam(
            "",
            MultiLangManager.getString("combo_bluetooth_permission_user_tip"),

            MultiLangManager.getString("file_upload_setting_cancel"),
            MultiLangManager.getString("file_upload_setting_confirm")
        )
        val param = RequestPermissionParam(
            BLUETOOTH_PERMISSION_REQUEST_CODE,
            permission,
            object : IRequestPermissionResultCallback {
                // The invoke callback gets "0" on grant and "-1" on denial.
                override fun onSuccess() = callback.callbackPlainText("0")

                override fun onFailure() = callback.callbackPlainText("-1")
            },
            tipsUIParam,
            gotoSettingUIParam
        )
        XPermissionUtils.requestPermission(
            ComboApplication.getCurrentActivity(),
            param
        )
    }

    private fun isHeadsetConnected(): Boolean {
        m__m?.let {
            if (it.isRedirect(7)) {
                return it.invocationDispatch(
                    7,
                    this,
                    *ArrayHelper.EMPTY
                ) as Boolean
            }
        }
        // If the service is not an AudioManager, no devices are read and the result is false.
        val mAudioManager =
            ComboApplication.getContext().getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val audioDeviceInfo = mAudioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        var ret = false
        audioDeviceInfo?.apply {
            for (tmpInfo in audioDeviceInfo) {
                // Wired headphones or headset, Bluetooth A2DP, BLE headset and USB headset outputs
                // count as headphones. Any other output device, such as the built-in speaker, does
                // not.
                if (tmpInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    tmpInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || tmpInfo.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                   || tmpInfo.type == AudioDeviceInfo.TYPE_BLE_HEADSET || tmpInfo.type == AudioDeviceInfo.TYPE_USB_HEADSET

                ) {
                    ret = true
                }
            }
        }
        return ret
    }

}
