/*
 * Checks and requests Android runtime permissions, and maps storage and media permissions between
 * the old storage model and the Android 13 (API 33) media model. A full request goes through
 * requestPermission, which saves a RequestPermissionParam in requestsMap under its request code.
 * It then shows the registered tips dialog and, on confirm, starts the system prompt. The host
 * activity must forward onRequestPermissionsResult and onActivityResult here so the saved param
 * can be found, its callback fired and its entry removed. A denial with no rationale left leads to
 * the go-setting dialog, which opens a settings screen for a result under the same request code.
 */
package com.landaren.platform.utilities.permissions

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

/**
 * The object lives for the whole process, so the registered handlers and every pending request in
 * requestsMap stay alive until they are replaced or removed.
 */
@SuppressLint("StaticFieldLeak")
object XPermissionUtils {
    /**
     * The arguments passed at each call are, in order: activity, title, tips text, cancel text,
     * confirm text, confirm action and cancel action. While this is null, gotoSetting shows
     * nothing and gotoSettingForPermissionV2 calls failure at once.
     */
    private var goSettingDialogHandler: ((Activity, String?, String?, String?, String?, () -> Unit, (() -> Unit)?) -> Unit)? = null
    /**
     * Uses the same argument order as goSettingDialogHandler. While this is null, a request that
     * needs the tips dialog never reaches the system prompt, and its param stays in requestsMap
     * with no callback fired.
     */
    private var tipsDialogHandler: ((Activity, String?, String?, String?, String?, () -> Unit, (() -> Unit)?) -> Unit)? = null

    /**
     * Replaces any earlier handler, so the last one registered wins; it must be set before
     * requestPermission is called.
     */
    fun registerTipsDialogHandler(
        handler: (Activity, String?, String?, String?, String?, () -> Unit, (() -> Unit)?) -> Unit
    ) {
        tipsDialogHandler = handler
    }

    /**
     * Replaces any earlier handler; the last one registered is used by gotoSetting and
     * gotoSettingForPermissionV2.
     */
    fun registergoSettingDialogHandler(
        handler: (Activity, String?, String?, String?, String?, () -> Unit, (() -> Unit)?) -> Unit
    ) {
        goSettingDialogHandler = handler
    }

    /**
     * Holds at most one pending request per request code. A second request with the same code
     * overwrites the first, and the first callback then never fires. Entries leave only through
     * onSuccess or onFailure.
     */
    private val requestsMap: ConcurrentMap<Int, RequestPermissionParam> = ConcurrentHashMap()

    /**
     * These codes are used by the direct check methods, which skip requestsMap. Their results are
     * therefore ignored by onRequestPermissionsResult unless a saved param happens to use the same
     * code.
     */
    const val CODE_READ_PHONE_STATE = 0x66
    const val CODE_WRITE_EXTERNAL_STORAGE = 0x67
    const val CODE_CAMERA = 0x69

    /**
     * 权限检测，android 6.0之前为true
     *
     * @param context Context
     * @param permission String
     * @return true：已获取, false：未获取
     */
    @Suppress("SameParameterValue")
    fun checkPermission(context: Context, permission: String): Boolean {
        // The test uses the app's targetSdkVersion, not the device version, so an app targeting
        // below 23 always gets true here.
        if (isRuntimePermission(context)) {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
        return true //android 6.0之前安装应用给与
    }

    /**
     * 权限检测
     *
     * @param activity Activity
     * @param permission String
     * @return true：已获取, false：未获取，获取权限结果为非异步，可以直接拿到结果
     */
    fun checkOrRequestPermission(activity: Activity, requestCode: Int, permission: String): Boolean {
        // Returns false as soon as the prompt is started; the user's answer arrives later in the
        // activity's own result callback.
        if (isRuntimePermission(activity) && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
            return false
        }
        return true
    }

    /**
     * 权限检测
     *
     * @param permissions String
     * @return true：已获取, false：未获取，获取权限结果为非异步，可以直接拿到结果
     */
    fun checkOrRequestPermissions(activity: Activity, requestCode: Int, vararg permissions: String): Boolean {
        // Only the permissions still missing are requested. For example, if CAMERA is granted and
        // RECORD_AUDIO is not, only RECORD_AUDIO is asked for and false is returned. An empty
        // vararg returns true.
        if (isRuntimePermission(activity)) {
            val permissionList = ArrayList<String>()
            for (i in permissions.indices) {
                if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permissions[i])
                }
            }
            if (permissionList.size < 1) {
                return true
            } else {
                ActivityCompat.requestPermissions(activity, permissionList.toTypedArray(), requestCode)
                return false
            }
        }
        return true
    }

    fun checkCameraPermission(activity: Activity): Boolean {
        return checkOrRequestPermission(activity, CODE_CAMERA, Manifest.permission.CAMERA)
    }

    /**
     * Same pattern as checkOrRequestPermission, with the fixed code CODE_READ_PHONE_STATE.
     */
    fun checkReadPhoneState(activity: Activity): Boolean {
        var hasPermission = true
        if (isRuntimePermission(activity)) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), CODE_READ_PHONE_STATE)
            }
        }
        return hasPermission
    }

    /**
     * 检查写入 SD 卡的权限
     */
    fun checkWriteExternalStorage(activity: Activity): Boolean {
        var hasPermission = true
        if (isRuntimePermission(activity)) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), CODE_WRITE_EXTERNAL_STORAGE)
            }
        }
        return hasPermission
    }


    /**
     * 是否需要向用户展示申请该权限的理由
     */
    fun shouldShowRequestPermissionRationale(activity: Activity, permission: String): Boolean {
        // onRequestPermissionsResult uses this to tell an ordinary denial, where a rationale can
        // still be shown, from a denial with no rationale, which leads to the settings dialog.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    /**
     * android 13及以上，READ_EXTERNAL_STORAGE、WRITE_EXTERNAL_STORAGE权限无效
     */
    fun permissionInWhiteListOS(context: Context, params: String?): Boolean {
        // A null argument becomes the text "null", which matches neither branch, so the method
        // returns false.
        val s = params.toString()
        if (s == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            // Both the device and the target SDK must be 33 or higher; a device on 34 with a
            // target of 32 returns false.
            if (Build.VERSION.SDK_INT >= 33 && context.applicationInfo.targetSdkVersion >= 33) {
                return true
            }
        } else if (s == Manifest.permission.READ_EXTERNAL_STORAGE) {
            if (Build.VERSION.SDK_INT >= 33 && context.applicationInfo.targetSdkVersion >= 33) {
                return true
            }
        }
        return false
    }


    /**
     * android 13及以上，处理圈子单一媒体权限逻辑
     */
    fun compatForSingleMediaPermissionCN(context: Context, permission: String): String {
        // On 33 and higher with a target of 33 or higher, either storage permission becomes
        // READ_MEDIA_IMAGES. Otherwise any READ_MEDIA_* permission becomes WRITE_EXTERNAL_STORAGE.
        // Any other permission is returned unchanged.
        if (Build.VERSION.SDK_INT >= 33 && context.applicationInfo.targetSdkVersion >= 33) {
            if (TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                TextUtils.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE)
            ) {
                return Manifest.permission.READ_MEDIA_IMAGES
            }
        } else {
            if (TextUtils.equals(permission, Manifest.permission.READ_MEDIA_IMAGES) ||
                TextUtils.equals(permission, Manifest.permission.READ_MEDIA_VIDEO) ||
                TextUtils.equals(permission, Manifest.permission.READ_MEDIA_AUDIO)
            ) {
                return Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
        }
        return permission
    }

    /**
     * android 13及以上，处理圈子单一媒体权限逻辑
     */
    fun compatForSingleMediaPermissionOS(context: Context, permission: String): String {
        // Same shape as compatForSingleMediaPermissionCN, but the storage permissions map to
        // READ_MEDIA_AUDIO on 33 and higher.
        if (Build.VERSION.SDK_INT >= 33 && context.applicationInfo.targetSdkVersion >= 33) {
            if (TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                TextUtils.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE)
            ) {
                return Manifest.permission.READ_MEDIA_AUDIO
            }
        } else {
            if (TextUtils.equals(permission, Manifest.permission.READ_MEDIA_IMAGES) ||
                TextUtils.equals(permission, Manifest.permission.READ_MEDIA_VIDEO) ||
                TextUtils.equals(permission, Manifest.permission.READ_MEDIA_AUDIO)
            ) {
                return Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
        }
        return permission
    }

    /**
     * android 13及以上，处理圈子多媒体权限逻辑
     */
    fun compatForMultiMediaPermissionCN(context: Context, permissions: Array<String>?): Array<String>? {
        // Keeps the order of the unmatched permissions and appends one replacement at the end,
        // however many entries matched. On 33 and higher, [CAMERA, READ_EXTERNAL_STORAGE,
        // WRITE_EXTERNAL_STORAGE] becomes [CAMERA, READ_MEDIA_IMAGES].
        val permissionList = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= 33 && context.applicationInfo.targetSdkVersion >= 33) {
            var contains = false
            permissions?.forEach {
                if (!TextUtils.equals(it, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    !TextUtils.equals(it, Manifest.permission.READ_EXTERNAL_STORAGE)
                ) {
                    permissionList.add(it)
                } else {
                    contains = true
                }
            }
            if (contains) {
                permissionList.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            var contains = false
            permissions?.forEach {
                if (!TextUtils.equals(it, Manifest.permission.READ_MEDIA_IMAGES) &&
                    !TextUtils.equals(it, Manifest.permission.READ_MEDIA_VIDEO) &&
                    !TextUtils.equals(it, Manifest.permission.READ_MEDIA_AUDIO)
                ) {
                    permissionList.add(it)
                } else {
                    contains = true
                }
            }
            if (contains) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        // The list is empty only when the input is null or empty, so that input is returned as it
        // came, and null stays null.
        if (permissionList.isNotEmpty()) {
            return permissionList.toTypedArray()
        }
        return permissions
    }

    /**
     * android 13及以上，处理圈子多媒体权限逻辑
     */
    fun compatForMultiMediaPermissionOS(context: Context, permissions: Array<String>?): Array<String>? {
        // Same as compatForMultiMediaPermissionCN, except the storage permissions collapse into
        // READ_MEDIA_AUDIO on 33 and higher.
        val permissionList = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= 33 && context.applicationInfo.targetSdkVersion >= 33) {
            var contains = false
            permissions?.forEach {
                if (!TextUtils.equals(it, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    !TextUtils.equals(it, Manifest.permission.READ_EXTERNAL_STORAGE)
                ) {
                    permissionList.add(it)
                } else {
                    contains = true
                }
            }
            if (contains) {
                permissionList.add(Manifest.permission.READ_MEDIA_AUDIO)
            }
        } else {
            var contains = false
            permissions?.forEach {
                if (!TextUtils.equals(it, Manifest.permission.READ_MEDIA_IMAGES) &&
                    !TextUtils.equals(it, Manifest.permission.READ_MEDIA_VIDEO) &&
                    !TextUtils.equals(it, Manifest.permission.READ_MEDIA_AUDIO)
                ) {
                    permissionList.add(it)
                } else {
                    contains = true
                }
            }
            if (contains) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        if (permissionList.isNotEmpty()) {
            return permissionList.toTypedArray()
        }
        return permissions
    }

    /**
     * 判断当前应用的targetSdkVersion是否是6.0(23)及以上
     *
     * @param context Context
     * @return true：是, false：否
     */
    fun isRuntimePermission(context: Context): Boolean {
        return context.applicationInfo.targetSdkVersion >= 23
    }

    /**
     * 统一权限申请入口
     * 此方法为权限申请的总入口
     * @param param 权限申请参数的封装，见[RequestPermissionParam]
     */
    fun requestPermission(activity: Activity?, param: RequestPermissionParam?) {
        // A null or empty compatPermission sends the request down the single-permission path,
        // which uses param.permission.
        if (param?.compatPermission.isNullOrEmpty()) {
            requestOriginalPermission(activity, param)
        } else {
            requestCompatPermissions(activity, param)
        }
    }

    private fun requestOriginalPermission(activity: Activity?, param: RequestPermissionParam?) {
        if (activity != null && param?.permission != null) {
            // A permission already granted succeeds at once and is never saved in requestsMap.
            if (this.checkSelfPermission(activity, param.permission)) {
                param.callback?.onSuccess()
                return
            }
            // The param is saved before any dialog, so the later system or settings result can
            // find it by request code.
            requestsMap[param.requestCode] = param
            // 未配置提示参数时同样展示提示弹窗
            if (param.tipsUIParam?.needShowTipDialog != false) {
                tipsDialogHandler?.invoke(
                    activity,
                    param.tipsUIParam?.titleText,
                    param.tipsUIParam?.tipsText ?: "",
                    param.tipsUIParam?.cancelButtonText,
                    param.tipsUIParam?.confirmButtonText ?: "",
                    requestOriginalConfirm(activity, param),
                    requestOriginalCancel(param)
                )
            } else {
                // With needShowTipDialog set to false, the system prompt starts directly with no
                // dialog.
                this.requestSelfPermissions(activity, arrayListOf(param.permission), param.requestCode)
            }
        } else {
            // A null activity or a null permission fails at once without saving anything.
            param?.callback?.onFailure()
        }
    }

    /**
     * The param is captured when the dialog is built. The prompt runs only if the user confirms,
     * and a null param falls back to request code 0.
     */
    private fun requestOriginalConfirm(
        activity: Activity,
        param: RequestPermissionParam?
    ): () -> Unit = {
        this.requestSelfPermissions(activity, arrayListOf(param?.permission), param?.requestCode ?: 0)
    }

    /**
     * Cancelling the tips dialog resolves the saved request as a failure and removes it.
     */
    private fun requestOriginalCancel(param: RequestPermissionParam?): () -> Unit = {
        onFailure(param?.requestCode ?: 0)
    }

    /**
     * Unlike the single-permission path, this one always shows the tips dialog and never reads
     * needShowTipDialog.
     */
    private fun requestCompatPermissions(activity: Activity?, param: RequestPermissionParam?) {
        if (activity != null && param != null && !param.compatPermission.isNullOrEmpty()) {
            // The compat list succeeds at once only when every entry is already granted.
            if (this.checkMultiPermission(activity, param.compatPermission)) {
                param.callback?.onSuccess()
                return
            }
            requestsMap[param.requestCode] = param
            tipsDialogHandler?.invoke(
                activity,
                param.tipsUIParam?.titleText,
                param.tipsUIParam?.tipsText ?: "",
                param.tipsUIParam?.cancelButtonText,
                param.tipsUIParam?.confirmButtonText ?: "",
                requestCompatConfirm(activity, param),
                requestCompatCancel(param)
            )
        } else {
            param?.callback?.onFailure()
        }
    }

    private fun requestCompatConfirm(
        activity: Activity,
        param: RequestPermissionParam?
    ): () -> Unit = {
        this.requestSelfPermissions(activity, param?.compatPermission, param?.requestCode ?: 0)
    }

    private fun requestCompatCancel(param: RequestPermissionParam?): () -> Unit = {
        onFailure(param?.requestCode ?: 0)
    }

    /**
     * 检测permission.size所标识的权限是否全部已被授予
     *
     * @param permissions 此次请求需要的权限，此权限列表不能为空
     * @return true：标识权限**全部**已被授予 false：标识permission.size所标识的权限**没有全部**已被授予
     */
    fun checkMultiPermission(activity: Activity?, permissions: List<String>?): Boolean {
        // Stops at the first permission not granted. A null activity or an empty list returns
        // false, so an empty list never counts as granted.
        if (activity != null && !permissions.isNullOrEmpty()) {
            permissions.forEach {
                if (activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }
        return false
    }

    /**
     * 检测某个权限是否已被授予
     *
     * @param permission 如Manifest.permission.CAMERA
     * @return true：已被授予 false：未被授予
     */
    fun checkSelfPermission(activity: Activity?, permission: String?): Boolean {
        // Returns false rather than throwing when either argument is null.
        return activity != null && permission != null &&
                activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 系统调起权限弹窗
     * @param permissions 此次请求需要的权限，此权限列表不能为空
     */
    fun requestSelfPermissions(activity: Activity?, permissions: List<String?>?, requestCode: Int) {
        // A null or empty list starts no prompt, so no result ever arrives and any saved entry for
        // this code stays pending.
        if (activity != null && !permissions.isNullOrEmpty()) {
            //调起权限弹窗
            activity.requestPermissions(permissions.toTypedArray(), requestCode)
        }
    }

    /**
     * Must be called from the activity's own onRequestPermissionsResult. For example, permissions
     * [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] fail if a rationale can be shown for
     * RECORD_AUDIO, and go to gotoSetting if it cannot.
     */
    fun onRequestPermissionsResult(
        activity: Activity?,
        requestCode: Int,
        permissions: Array<String>?,
        grantResults: IntArray?
    ) {
        //首先判断requestCode对应的权限request是否存在，如果不存在，直接return
        requestsMap[requestCode] ?: return
        //判断权限被授予失败的情况，判定规则如下：
        if (grantResults == null || grantResults.isEmpty() || permissions.isNullOrEmpty() || activity == null) {
            // 1、需要请求的权限列表中至少包含1个权限
            onFailure(requestCode)
        } else if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            // 2、需要请求的权限列表中所有权限，判断其结果都是granted
            onSuccess(requestCode)
        } else if (permissions.indices.any {
                // getOrNull means that when grantResults is shorter than permissions, a missing
                // index counts as not granted.
                grantResults.getOrNull(it) != PackageManager.PERMISSION_GRANTED &&
                    this.shouldShowRequestPermissionRationale(activity, permissions[it])
            }) {
            // 3、如果requestCode对应的权限此次未被授予成功并且以后have ask again，那此时shouldShowRequestPermissionRationale返回true
            onFailure(requestCode)
        } else {
            // 走进此分支标识requestCode对应的权限此次未被授予成功并且不再想被问起，此时直接调起引导前往设置页面的弹窗
            gotoSetting(activity, requestCode)
        }
    }

    /**
     * Must be called from the activity's onActivityResult. resultCode and data are ignored,
     * because the outcome is decided by checking the permissions again.
     */
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        //首先判断requestCode对应的权限request是否存在，如果不存在，直接return
        val param = requestsMap[requestCode] ?: return
        //判断权限是否已被授予
        val granted = if (param.compatPermission.isNullOrEmpty()) this.checkSelfPermission(activity, param.permission)
        else this.checkMultiPermission(activity, param.compatPermission)
        if (activity == null || !granted) {
            onFailure(requestCode)
        } else {
            // Rechecks the stored permission, or the compat list that replaced it. The settings
            // screen reports no grant result, so a fresh check is the only way to learn the outcome.
            onSuccess(requestCode)
        }
    }

    /**
     * From API 31 the answer comes from AlarmManager.canScheduleExactAlarms; a null alarm service
     * gives false. Below 31 the result is always true.
     */
    fun hasAlarmPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= 31) {
            val hasPermission =
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?)?.canScheduleExactAlarms() ?: false
            hasPermission
        } else true
    }

    /**
     * The request stays in requestsMap while this dialog is shown, so the code still resolves
     * after the user returns from settings.
     */
    private fun gotoSetting(activity: Activity, requestCode: Int) {
        requestsMap[requestCode] ?: return
        goSettingDialogHandler?.invoke(
            activity,
            requestsMap[requestCode]?.gotoSettingUIParam?.titleText,
            requestsMap[requestCode]?.gotoSettingUIParam?.tipsText ?: "",
            requestsMap[requestCode]?.gotoSettingUIParam?.cancelButtonText ?: "",
            requestsMap[requestCode]?.gotoSettingUIParam?.confirmButtonText ?: "",
            gotoSettingConfirm(activity, requestCode),
            gotoSettingCancel(requestCode)
        )
    }

    private fun gotoSettingConfirm(activity: Activity, requestCode: Int): () -> Unit = {
        // 安卓v31以上调起精确闹钟设置页面，需要使用Activity的startActivityForResult 回调直接调起系统设置页面
        if (Build.VERSION.SDK_INT >= 31 && Manifest.permission.SCHEDULE_EXACT_ALARM ==
            requestsMap[requestCode]?.permission) {
            // This branch runs only when the saved single permission is SCHEDULE_EXACT_ALARM.
            // Requests that use a compat list always take the app-details branch.
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            activity.startActivityForResult(intent, requestCode)
        } else {
            // The app details screen is also opened for a result, so returning from it reaches
            // onActivityResult.
            val thePackage = "package:${activity.packageName}"
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.parse(thePackage)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Declining to go to settings resolves the saved request as a failure.
     */
    private fun gotoSettingCancel(requestCode: Int): () -> Unit = {
        onFailure(requestCode)
    }

    /**
     * Nothing is saved in requestsMap; the caller's callbacks are passed straight to the dialog.
     * invoke returns null only when no handler is registered, so the elvis then calls failure at
     * once.
     */
    fun gotoSettingForPermissionV2(
        activity: Activity,
        request: PermissionV2Request,
        success: () -> Unit,
        failure: () -> Unit
    ) {
        goSettingDialogHandler?.invoke(
            activity,
            request.showInfo.rejectPopTitle,
            request.showInfo.rejectPopDescription,
            request.showInfo.rejectPopRejectButtonText,
            request.showInfo.rejectPopConfirmButtonText,
            gotoSettingV2Success(success),
            gotoSettingV2Failure(failure)
        ) ?: failure.invoke()
    }

    /**
     * This path opens no settings screen itself; confirming just runs the caller's success.
     */
    private fun gotoSettingV2Success(success: () -> Unit): () -> Unit = {
        success.invoke()
    }

    /**
     * Runs the caller's failure when the dialog's cancel action is used.
     */
    private fun gotoSettingV2Failure(failure: () -> Unit): () -> Unit = {
        failure.invoke()
    }

    /**
     * 调起了Android系统权限请求弹窗，且用户点击了「允许」，处理成功逻辑
     *
     * @param requestCode 权限请求的requestCode
     */
    private fun onSuccess(requestCode: Int) {
        // The callback fires and then the entry is removed, so each saved request resolves only
        // once. Later results for the same code are ignored by the early returns in the result
        // methods.
        requestsMap[requestCode]?.callback?.onSuccess()
        requestsMap.remove(requestCode)
    }

    /**
     * 调起了Android系统权限请求弹窗，且用户点击了「不允许」，处理失败逻辑
     * @param requestCode 权限请求的requestCode
     */
    internal fun onFailure(requestCode: Int) {
        // Internal, so other code in the module can resolve a saved request as a failure; it
        // removes the entry the same way onSuccess does.
        requestsMap[requestCode]?.callback?.onFailure()
        requestsMap.remove(requestCode)
    }
}
