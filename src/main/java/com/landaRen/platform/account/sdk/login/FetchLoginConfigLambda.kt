/*
 * On a successful switch-status response, picks the switch configuration that matches the current
 * app version and persists it through LoginConfigUtils. It then hands that configuration to
 * successAction on the main thread.
 */
package com.landaren.platform.account.sdk.login

import android.os.Handler
import android.os.Looper
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.config.LoginConfigUtils
import com.landaren.platform.account.sdk.entity.SwitchConfig
import com.landaren.platform.account.sdk.entity.SwitchStatusEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.utils.PorteLogUtils

internal class FetchLoginConfigLambda(
    private val successAction: ((SwitchConfig?) -> Unit)
) : Function1<CommonResponse<SwitchStatusEntity>, Unit> {
    override operator fun invoke(it: CommonResponse<SwitchStatusEntity>) {
        if (it.isSuccess) {
            val switchConfig = it.data?.matchSwitchConfig(PorteInfo.appVersion)
            LoginConfigUtils.saveOrUpdate(switchConfig)
            // The callback is posted to the main looper 100 ms later, so it runs on the UI thread
            // after saveOrUpdate has returned; it receives null when data was null.
            Handler(Looper.getMainLooper()).postDelayed({ successAction(switchConfig) }, 100L)
        } else {
            // A failure only logs a warning and successAction is never called, so callers get no
            // signal for this case.
            PorteLogUtils.reportWarning("fetchSwitchConfig failed! code:${it.retCode} msg:${it.message}")
        }
    }
}
