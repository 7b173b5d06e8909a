/*
 * Turns system audio-routing broadcasts into a headphones-or-speaker value and passes it to
 * HeadsetBluetoothHandler.notifyHeadSetTypeChange. It handles four actions: becoming-noisy, wired
 * headset plug, Bluetooth headset connection change and A2DP connection change. A wired unplug
 * asks the handler to recheck the real output after a delay. Bluetooth events that are not
 * "connected" are dropped without any notification. The companion's register adds all four actions
 * to one filter and registers a receiver only once, guarded by hasRegister.
 */
package com.torvinor.module.headset.bluetooth

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.text.TextUtils
import com.torvinor.framework.utils.ComboLog
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class HeadsetStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        m__m?.let {
            if (it.isRedirect(0)) {
                it.invocationDispatch(
                    0,
                    this,
                    context,
                    intent
                )
                return
            }
        }
        if (intent == null) {
            return ComboLog.w("HeadSetStatusReceiver onReceive, input intent is null !!!")
        }
        val action = intent.action
        if (action.isNullOrEmpty()) {
            return ComboLog.w("HeadSetStatusReceiver onReceive, action is null or empty !!!")
        }
        ComboLog.d("HeadSetStatusReceiver onReceive, action=$action")
        // The type defaults to the speaker, so becoming-noisy and any action not matched below
        // report the speaker.
        var headsetType = HeadSetType.SPEAKER.type
        var needDelayTime = false
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            ComboLog.d("ACTION_AUDIO_BECOMING_NOISY")
            headsetType = HeadSetType.SPEAKER.type
        } else if (intent.action == Intent.ACTION_HEADSET_PLUG) {
            // 拔出时延迟后再次确认实际输出设备
            val state = intent.getIntExtra("state", 0)
            // A missing "state" extra reads as 0 and is treated as an unplug. The speaker value
            // sent with needDelayTime is then replaced by the handler's recheck. Values other than
            // 0 and 1 report the speaker at once.
            if (state == 0) {
                needDelayTime = true
            } else if (intent.getIntExtra("state", 0) == 1) {
                ComboLog.d("ACTION_HEADSET_PLUG 1")
                headsetType = HeadSetType.HEAD_PHONES.type
            }
        } else if (TextUtils.equals(
                action,
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
            )
        ) {
            val bluetoothState =
                intent.getIntExtra(
                    android.bluetooth.BluetoothHeadset.EXTRA_STATE,
                    android.bluetooth.BluetoothHeadset.STATE_DISCONNECTED
                )
            ComboLog.d("BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED $bluetoothState")
            if (bluetoothState == android.bluetooth.BluetoothHeadset.STATE_CONNECTED) {
                headsetType = HeadSetType.HEAD_PHONES.type
            } else {
                // Disconnecting, connecting and other non-connected states return without
                // notifying. Here only becoming-noisy or a wired-unplug recheck can move the state
                // to the speaker.
                return
            }
        } else if (TextUtils.equals(
                action,
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
            )
        ) {
            val bluetoothA2dpState = intent.getIntExtra(
                android.bluetooth.BluetoothA2dp.EXTRA_STATE,
                android.bluetooth.BluetoothA2dp.STATE_DISCONNECTED
            )
            ComboLog.d("BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED $bluetoothA2dpState")
            if (bluetoothA2dpState == android.bluetooth.BluetoothA2dp.STATE_CONNECTED) {
                headsetType = HeadSetType.HEAD_PHONES.type
            } else {
                return
            }
        }

        // The handler drops the call if the type equals the last one notified.
        HeadsetBluetoothHandler.notifyHeadSetTypeChange(headsetType, needDelayTime)
    }

    companion object {
        /**
         * Set before the receiver is registered, so every later register call skips the
         * registration.
         */
        @JvmField
        var hasRegister = false

        /**
         * Shared by register and onReceive; both check isRedirect(0) before handing their
         * arguments to invocationDispatch.
         */
        @JvmField
        var m__m: RuntimeDirector? = null

        fun register(context: Context?) {
            m__m?.let {
                if (it.isRedirect(0)) {
                    it.invocationDispatch(
                        0,
                        this,
                        context
                    )
                    return
                }
            }
            if (!hasRegister) {
                hasRegister = true
                val filter = IntentFilter()
                filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                filter.addAction(Intent.ACTION_HEADSET_PLUG)
                filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                // A new receiver instance is registered with the filter; if context is null,
                // nothing is registered.
                context?.registerReceiver(HeadsetStatusReceiver(), filter)
            }
        }
    }
}
