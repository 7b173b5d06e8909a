package com.landaren.combo.bridge

import com.landaRen.support.utils.LogUtils

/**
 * How answers reach the engine: a message to one of its objects.
 */
interface ITransferBridge {
    fun sendMessage(gameObject: String, method: String, message: String)
}

/**
 * Unity's UnitySendMessage, found by reflection; without the Unity player the message is logged and dropped.
 */
object UnityTransferBridge : ITransferBridge {
    override fun sendMessage(gameObject: String, method: String, message: String) {
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
                .getMethod("UnitySendMessage", String::class.java, String::class.java, String::class.java)
                .invoke(null, gameObject, method, message)
        } catch (e: Exception) {
            LogUtils.e("UnitySendMessage failed: $gameObject.$method $message", e)
        }
    }
}

object TransferBridgeFactory {
    fun loadITransferBridge(): ITransferBridge = UnityTransferBridge
}
