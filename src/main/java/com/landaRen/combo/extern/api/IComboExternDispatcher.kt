/*
 * Runs an extern module's engine calls: invoke answers through index, invokeReturn returns
 * directly.
 */
package com.landaren.combo.extern.api

interface IComboExternDispatcher {
    fun invoke(functionName: String, params: String?, index: Int)

    fun invokeReturn(functionName: String, params: String?): String
}
