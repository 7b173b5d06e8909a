/*
 * Holds the Aerial SDK's settings and can only be made through Builder. Builder copies its
 * listener and provider lists when it builds, so later Builder calls don't change a config already
 * built.
 */
package com.landaren.aerial.core

import android.content.Context
import com.landaren.aerial.core.api.IAerialEventListener
import com.landaren.aerial.core.api.IExtraParamProvider

/** area is "cn" or "os"; env is "prod", "prev", "sand" or "dev" (see Environment). */
class AerialConfig private constructor(
    val context: Context,
    val sdkParam: SDKParam,
    val area: String,
    val env: String,
    val launchTraceId: String?,
    val listeners: List<IAerialEventListener>,
    val extraParamProviders: List<IExtraParamProvider>
) {
    /**
     * Unless set, area is "cn" and env is "prod". Each setter returns this Builder, so calls can
     * be chained before build.
     */
    class Builder(private val context: Context, private val sdkParam: SDKParam) {
        private var area = "cn"
        private var env = "prod"
        private var launchTraceId: String? = null
        private val listeners = mutableListOf<IAerialEventListener>()
        private val providers = mutableListOf<IExtraParamProvider>()

        fun area(area: String) = apply { this.area = area }

        fun env(env: String) = apply { this.env = env }

        fun launchTraceId(id: String?) = apply { launchTraceId = id }

        /**
         * Listeners and providers keep the order they were added in, and one added twice is kept
         * twice.
         */
        fun addListener(listener: IAerialEventListener) = apply { listeners.add(listener) }

        fun addExtraParamProvider(provider: IExtraParamProvider) = apply { providers.add(provider) }

        /**
         * The application context is stored whenever there is one, so an Activity passed in is not
         * kept by the config.
         */
        fun build() = AerialConfig(context.applicationContext ?: context, sdkParam, area, env, launchTraceId,
            listeners.toList(), providers.toList())
    }
}
