/*
 * One step of the invocation chain; it gets an Invocation and may call proceed.
 */
package com.landaren.combo.base

interface IInvokeInterceptor {
    fun intercept(invocation: Invocation)
}
