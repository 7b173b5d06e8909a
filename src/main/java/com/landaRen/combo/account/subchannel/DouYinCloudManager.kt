/*
 * Forwards the cloud-game sub-channel's lifecycle, init, device info, login, pay and exit to
 * CloudGameSdk. It turns the host's (code, message) answers into the SDK's callbacks, taking code
 * 0 as success.
 */
package com.landaren.combo.account.subchannel

import android.app.Activity
import android.app.Application
import com.landaRen.sdk.platform.callback.LoginCallback
import vendor.cloudgame.CloudGameSdk

/** Wraps the cloud-game host's SDK for the sub-channel. */
object DouYinCloudManager {
    fun applicationOnCreate(context: Application) {
        CloudGameSdk.init(context)
    }

    fun gameActivityOnCreate(activity: Activity?) {
        activity?.let { CloudGameSdk.onActivityCreate(it) }
    }

    fun gameActivityOnDestroy() {
        CloudGameSdk.onActivityDestroy()
    }

    fun cloudInit(activity: Activity?, callback: ICloudSubChannelModule.ICloudInitCallback) {
        // Without an activity the host is never started, and the init fails at once with -1.
        if (activity == null) {
            callback.onFailed(-1, "no activity")
            return
        }
        CloudGameSdk.start(activity) { code, msg -> if (code == 0) callback.onSuccess() else callback.onFailed(code, msg) }
    }

    fun isRunningCloud(): Boolean = CloudGameSdk.isCloud()

    fun initDeviceInfo(action: DeviceInfoSuccessAction) {
        // A null device info fails the init with -1 through the action's own callback. Otherwise
        // the action marks the sub-channel up.
        CloudGameSdk.requestDeviceInfo { info, msg ->
            if (info != null) action.onDeviceInfo(info) else action.callback.onFailed(-1, msg)
        }
    }

    fun loginFlow(callback: LoginCallback) {
        // Success needs both code 0 and non-null data. Any other answer goes to onFailure with its
        // code and data.
        CloudGameSdk.login { code, data -> if (code == 0 && data != null) callback.onSuccess(data) else callback.onFailure(code, data) }
    }

    fun checkDouYinLoginResult(success: CloudPayCheckSuccess, failure: CloudPayCheckFailure) {
        // Pays only for a logged-in cloud user. Otherwise the failure answers -1 and the host is
        // never asked to pay.
        if (CloudGameSdk.isLoggedIn()) success.run() else failure.run(-1, "cloud user not logged in")
    }

    fun pay(order: String, callback: (Int, String) -> Unit) {
        CloudGameSdk.pay(order, callback)
    }

    fun exitCloud() {
        CloudGameSdk.exit()
    }
}
