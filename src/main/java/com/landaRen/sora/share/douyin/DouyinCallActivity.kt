/*
 * The Douyin app's answer comes back to this activity as an Intent. onCreate gives it to the SDK's
 * handleIntent with this activity as the event handler, then finishes at once. Each answer is
 * turned into exactly one ShareManager dispatch.
 */
package com.landaren.sora.share.douyin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.landaren.sora.share.core.ShareManager

/**
 * The entry the Douyin app returns to (callerLocalEntry of every Douyin request): it hands the
 * answer to the SDK, reports the share result and finishes.
 */
class DouyinCallActivity : Activity(), IApiEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DouYinOpenApiFactory.create(this).handleIntent(intent, this)
        finish()
    }

    /**
     * Requests from Douyin are ignored; only answers end a share.
     */
    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        // Success is checked before cancel. A null answer and any other failure both end the
        // share, the latter passing Douyin's own errorCode and errorMsg through.
        when {
            resp == null -> ShareManager.dispatchShareFailure(-2, "douyin answer is empty")
            resp.isSuccess -> ShareManager.dispatchShareSuccess()
            resp.isCancel -> ShareManager.dispatchShareCancel()
            else -> ShareManager.dispatchShareFailure(resp.errorCode, "douyin share failed: ${resp.errorMsg}")
        }
    }

    override fun onErrorIntent(intent: Intent?) {
        ShareManager.dispatchShareFailure(-2, "douyin answer is not readable")
    }
}
