package com.landaRen.Planet.wxapi

import android.app.Activity
import android.os.Bundle
import com.landaren.sdk.payplatform.LasionConfig
import com.landaren.sdk.payplatform.cashier.repository.ThirdSDKRepository
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Where WeChat returns a payment's answer (it opens "<package>.wxapi.WXPayEntryActivity"): hands
 * it to the pay platform and closes.
 */
class WXPayEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (LasionConfig.wxApi ?: WXAPIFactory.createWXAPI(this, LasionConfig.weChatAppId)).handleIntent(intent, ThirdSDKRepository)
        finish()
    }
}
