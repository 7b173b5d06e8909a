/*
 * Registers the handlers that connect LaunchHandler and XPermissionUtils to the running app when
 * the object is first used. One dialog builder serves both permission tips and go-to-settings
 * prompts, an Activity observer handles Activity events, and component callbacks are set on the
 * application context. The two ILaunchModuleInternal methods only ask LaunchHandler whether a call
 * should be mocked and what its mocked answer is.
 */
package com.torvinor.framework.module.launch

import android.content.ComponentCallbacks
import android.content.res.Configuration
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.interf.ILaunchModuleInternal
import com.landaren.platform.utilities.permissions.XPermissionUtils
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.view.PermissionDialogUtils
import com.torvinor.openapi.ComboApplication

/**
 * The "launch" module ComboInternal loads: the auto-test mocks of LaunchHandler. Registering it
 * hands the engine Activity's creation, permission and activity results and configuration changes
 * to LaunchHandler and XPermissionUtils, and gives XPermissionUtils its dialogs.
 */
object LaunchModule : ILaunchModuleInternal {
    init {
        // The notice joins title and tips with a newline and drops an empty title or a null part,
        // so title "Camera" with tips "Needed" gives two lines. Null button texts become empty,
        // and a null cancel action does nothing.
        val dialog = { activity: android.app.Activity, title: String?, tips: String?, cancel: String?, confirm: String?,
                       confirmAction: () -> Unit, cancelAction: (() -> Unit)? ->
            val notice = listOfNotNull(title?.takeIf { it.isNotEmpty() }, tips).joinToString("\n")
            PermissionDialogUtils.showTwoButtonDialog(activity, notice, cancel ?: "", confirm ?: "", confirmAction, cancelAction ?: {})
        }
        XPermissionUtils.registerTipsDialogHandler(dialog)
        XPermissionUtils.registergoSettingDialogHandler(dialog)
        LifecycleManager.registerActivityObserver { _, arg ->
            val status = arg as? ActivityStatus ?: return@registerActivityObserver
            val launch = LaunchHandler.instance
            val activity = ComboApplication.getCurrentActivity()
            when (status) {
                // The inset listener is attached only if SDKConfig already holds an Activity, so a
                // create that comes earlier is skipped.
                ActivityStatus.ON_CREATE -> if (SDKConfig.instance.activityInit()) {
                    launch.initActivityWindowInsetApplyListener(SDKConfig.instance.activity)
                }
                ActivityStatus.ON_REQUEST_PERMISSION_RESULT -> status.requestPermissionResultData?.let {
                    // A missing permission list becomes an empty array and a missing request code
                    // becomes -1. LaunchHandler sees the result before XPermissionUtils does.
                    val permissions = it.permission?.toTypedArray() ?: arrayOf()
                    launch.onRequestPermissionsResult(it.requestCode ?: -1, permissions, it.grantResult)
                    XPermissionUtils.onRequestPermissionsResult(activity, it.requestCode ?: -1, permissions, it.grantResult)
                }
                ActivityStatus.ON_ACTIVITY_RESULT -> status.activityResultData?.let {
                    // Both handlers receive the result, LaunchHandler first, with
                    // ComboApplication's current Activity.
                    launch.onActivityResult(activity, it.requestCode, it.resultCode, it.data)
                    XPermissionUtils.onActivityResult(activity, it.requestCode, it.resultCode, it.data)
                }
                else -> {}
            }
        }
        ComboApplication.getContext().registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                // Configuration changes are dropped until the game's Activity is set, and
                // low-memory events are ignored.
                if (SDKConfig.instance.activityInit()) {
                    LaunchHandler.instance.onConfigurationChanged(SDKConfig.instance.activity, newConfig)
                }
            }

            override fun onLowMemory() {}
        })
    }

    override fun needMockFunction(name: String?): Boolean = LaunchHandler.instance.needMockFunction(name)

    override fun mockFunctionDueAutoTest(name: String?, index: Int, isInvokeReturn: Boolean): String =
        LaunchHandler.instance.mockFunctionDueAutoTest(name, index, isInvokeReturn)
}
