package com.landaren.sora.share.kuaishou

import android.content.Context
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI
import com.kwai.opensdk.sdk.openapi.KwaiOpenAPI

/**
 * One Kwai API for both Kuaishou platforms; its answers go to KuaishouEventListener.
 */
object KuaishouShareManager {
    private var api: IKwaiOpenAPI? = null

    fun getKuaiOpenAPI(context: Context): IKwaiOpenAPI = api ?: KwaiOpenAPI(context.applicationContext).also {
        it.addKwaiAPIEventListener(KuaishouEventListener())
        api = it
    }
}
