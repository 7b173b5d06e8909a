/*
 * Lets an implementation see each module's InvokeResult as it is delivered.
 */
package com.landaren.combo.base

interface ICallbackInterceptor {
    fun intercept(invokeResult: InvokeResult)
}
