package com.landaren.combo.extern.api

import com.landaren.combo.base.IInvokeCallback
import org.json.JSONObject

/**
 * What the framework offers an extern module: its channel, its own config and answers to the engine.
 */
interface IComboExternContext {
    fun getComboChannelId(): Any?

    fun getSelfConfig(): JSONObject?

    fun newCallBack(index: Int, functionName: String): IInvokeCallback

    fun isUnityEnv(): Boolean
}
