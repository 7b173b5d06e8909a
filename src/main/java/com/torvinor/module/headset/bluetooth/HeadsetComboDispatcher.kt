/*
 * Declares the headset module object and routes the engine's headset calls to
 * HeadsetBluetoothHandler. The permission request answers later through a callback named
 * headset_<method>. The output port type and the permission state are returned at once as strings.
 */
package com.torvinor.module.headset.bluetooth

import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.InvokeCallback
import com.landaren.combo.interf.IHeadsetBluetoothModuleInternal

/**
 * The "headset" module; its output changes reach the engine as "output_port_type_change".
 */
object HeadsetBluetoothModule : IHeadsetBluetoothModuleInternal

/**
 * "headset_*" calls of the engine.
 */
object HeadsetComboDispatcher : IComboDispatcher {
    override fun invoke(methodName: String, params: String?, index: Int) {
        // Built before the name is matched, so the same callback serves both the permission
        // request and the -10 answer for an unknown name.
        val callback = InvokeCallback(index, "headset_$methodName")
        when (methodName) {
            "request_head_set_permission" -> HeadsetBluetoothHandler.requestHeadSetPermission(callback)
            else -> if (index >= 0) callback.callback(-10, "no such method: headset_$methodName")
        }
    }

    override fun invokeReturn(methodName: String, params: String?): String {
        return when (methodName) {
            "get_output_port_type" -> HeadsetBluetoothHandler.getOutputPortType()
            "head_set_bluetooth_permission_open" -> HeadsetBluetoothHandler.headSetBluetoothPermissionOpen().toString()
            else -> "{\"ret\":\"-10\",\"msg\":\"no such method: $methodName found in ${javaClass.name}\"}"
        }
    }
}
