/*
 * A module's entry for engine calls: invoke answers later by index, and invokeReturn answers at
 * once.
 */
package com.landaren.combo.base

interface IComboDispatcher {
    fun invoke(methodName: String, params: String?, index: Int)

    fun invokeReturn(methodName: String, params: String?): String
}
