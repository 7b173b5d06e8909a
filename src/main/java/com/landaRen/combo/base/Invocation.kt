package com.landaren.combo.base

/**
 * One call at one position of the interceptor chain; proceed() hands it to the next interceptor.
 */
class Invocation(val invokePath: InvokePath, private val interceptors: List<IInvokeInterceptor>, private val index: Int) {
    fun proceed() {
        if (index + 1 < interceptors.size) {
            interceptors[index + 1].intercept(Invocation(invokePath, interceptors, index + 1))
        }
    }
}
