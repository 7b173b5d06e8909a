/*
 * Connects the cloud sub-channel interface to DouYinCloudManager and tracks whether cloud init has
 * completed. Application creation registers the app with the manager and hooks game-activity
 * create and destroy events into it. cloudInit is guarded by initSuccess. When the manager reports
 * success, it either finishes at once outside the cloud or hands the caller's callback on to
 * device-info setup. isRunningCloud reads that same flag. Login and exit are plain delegations,
 * and payment first waits on a login-result check whose outcome decides which callback object
 * continues.
 */
package com.landaren.combo.account.subchannel

import android.app.Application
import com.torvinor.framework.base.SDKConfig
import com.landaRen.sdk.platform.callback.LoginCallback
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.trace.H5LogProxy

object DouYinCloudSubChannel : ICloudSubChannelModule {
    /**
     * Set true on the non-cloud success path below and cleared on any failure. The cloud path
     * hands completion to DeviceInfoSuccessAction, which sets it.
     */
    internal var initSuccess: Boolean = false

    // ICloudSubChannelModule Impl
    // -------------------------------------------------------------
    override fun onApplicationCreate(context: Application) {
        // The observer ignores the activity passed to it and forwards whatever activity SDKConfig
        // holds when ON_CREATE fires; every other status apart from ON_DESTROY is ignored.
        DouYinCloudManager.applicationOnCreate(context)
        //监听生命周期
        LifecycleManager.registerActivityObserver { _, status ->
            if (status == ActivityStatus.ON_CREATE) {
                DouYinCloudManager.gameActivityOnCreate(SDKConfig.instance.activity)

            } else if (status == ActivityStatus.ON_DESTROY) {
                DouYinCloudManager.gameActivityOnDestroy()
            }
        }
    }

    override fun cloudInit(callback: ICloudSubChannelModule.ICloudInitCallback) {
        // Once an earlier init has succeeded, later calls report success straight away, with no
        // log event and no new manager call.
        if (initSuccess) {
            callback.onSuccess()
            return
        }

        H5LogProxy.recordEvent(
            mapOf(
                "module" to "douyin",
                "function" to "cloudInit",
                "msg" to "start"
            )
        )
        // The wrapper updates initSuccess and logs before the caller's callback is notified.
        DouYinCloudManager.cloudInit(SDKConfig.instance.activity, object : ICloudSubChannelModule.ICloudInitCallback {
            override fun onSuccess() {
                // Two cloudInit calls made before either completes both pass the guard above, so
                // the later success finds the flag already set and only passes success through.
                if (!initSuccess) {
                    H5LogProxy.recordEvent(
                        mapOf(
                            "module" to "douyin",
                            "function" to "cloudInit",
                            "msg" to "init success"
                        )
                    )
                    if (DouYinCloudManager.isRunningCloud()) {
                        H5LogProxy.recordEvent(
                            mapOf(
                                "module" to "douyin",
                                "function" to "isRunningCloud",
                                "msg" to "true"
                            )
                        )
                        // In the cloud the caller is not notified here; the callback moves into
                        // DeviceInfoSuccessAction, so completion waits for device info.
                        DouYinCloudManager.initDeviceInfo(DeviceInfoSuccessAction(callback))
                    } else {
                        // The flag is set before the callback runs, so a cloudInit or
                        // isRunningCloud call made from inside onSuccess already sees init as
                        // done.
                        initSuccess = true
                        callback.onSuccess()
                        H5LogProxy.recordEvent(
                            mapOf(
                                "module" to "douyin",
                                "function" to "isRunningCloud",
                                "msg" to "false"
                            )
                        )
                    }
                } else {
                    callback.onSuccess()
                }
            }

            override fun onFailed(code: Int, msg: String?) {
                // Failure also clears a flag set by an earlier success, so isRunningCloud returns
                // false and the next cloudInit goes through the manager again.
                initSuccess = false
                callback.onFailed(code, msg)
                H5LogProxy.recordEvent(
                    mapOf(
                        "module" to "douyin",
                        "function" to "cloudInit",
                        "code" to code,
                        "msg" to msg
                    )
                )
            }
        })
    }

    override fun isRunningCloud(): Boolean {
        // Before any successful init, or after a failure, this is false whatever the manager would
        // say.
        if (!initSuccess) {
            return false
        }
        return DouYinCloudManager.isRunningCloud()
    }

    override fun cloudLogin(callback: LoginCallback) {
        DouYinCloudManager.loginFlow(callback)
    }

    override fun cloudPay(
        amount: Int?,
        gameProductId: String?,
        currency: String?,
        productName: String?,
        productDesc: String?,
        expend: String?,
        notifyUrl: String?,
        priceTier: String?,
        goodsPlat: String?,
        bizMeta: String?,
        callback: IInvokeCallback
    ) {

        // No payment starts here: the manager checks the login result and then runs either the
        // success object, which holds every payment field unchanged, or the failure object, which
        // holds only the callback.
        DouYinCloudManager.checkDouYinLoginResult(
            CloudPayCheckSuccess(
                amount,
                gameProductId,
                currency,
                productName,
                productDesc,
                expend,
                notifyUrl,
                priceTier,
                goodsPlat,
                bizMeta,
                callback
            ),
            CloudPayCheckFailure(callback)
        )

    }

    override fun exitCloud() {
        // This leaves initSuccess as it is.
        DouYinCloudManager.exitCloud()
    }
    // -------------------------------------------------------------

}
