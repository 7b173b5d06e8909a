/* Stand-in for the TapTap SDK's callback (see com.taptap.sdk.login.TapTapLogin). */
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {
    fun onSuccess(result: T)

    fun onCancel()

    fun onFail(exception: TapTapException)
}
