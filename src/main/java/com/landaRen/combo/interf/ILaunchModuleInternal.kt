/*
 * Asks whether a named call is mocked, and gets its mocked answer.
 */
package com.landaren.combo.interf

interface ILaunchModuleInternal {
    fun needMockFunction(name: String?): Boolean

    fun mockFunctionDueAutoTest(name: String?, index: Int, isInvokeReturn: Boolean): String
}
