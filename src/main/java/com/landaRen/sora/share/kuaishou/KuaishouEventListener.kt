/*
 * Turns each Kuaishou SDK response into exactly one ShareManager callback, chosen by its
 * errorCode.
 */
package com.landaren.sora.share.kuaishou

import android.util.Log
import com.kwai.opensdk.sdk.model.base.BaseResp
import com.kwai.opensdk.sdk.openapi.IKwaiAPIEventListener
import com.landaren.sora.share.core.ShareManager

class KuaishouEventListener : IKwaiAPIEventListener {
    override fun onRespResult(resp: BaseResp) {
        // -1005 is reported as uninstalled and 1 as success; every other code, 0 included, counts
        // as a failure.
        when (resp.errorCode) {
            -1005 -> ShareManager.dispatchUninstalled()
            1 -> {
                Log.i("KuaishouPlatform", "share success")
                ShareManager.dispatchShareSuccess()
            }
            else -> {
                Log.i("KuaishouPlatform", "share fail ${resp.errorCode} - ${resp.errorMsg}")
                // The SDK's own code is passed through unchanged, not replaced by a local code
                // such as -2.
                ShareManager.dispatchShareFailure(resp.errorCode, "share fail ${resp.errorMsg}")
            }
        }

    }
}
