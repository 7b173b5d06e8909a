/*
 * Acts as one shared handler for the launch module. It decides whether invoked functions are
 * mocked for automated tests, shows and removes notifications, routes URLs to a target app or the
 * browser, requests runtime permissions and reports each outcome as a plain-text state, reports
 * the window safe area and pushes changes to it, and drives the vibrator. Permission requests
 * share permissionIndex, permissionMap and goSettingCallbackMap: a request code is issued from the
 * index and the pending IInvokeCallback is stored under it. That callback is only answered when
 * the activity's results are passed into onRequestPermissionsResult or onActivityResult. Safe-area
 * changes run from the decor view's insets listener through postProcessorInsets to
 * processorInsets, which only notifies when the area differs from lastSafeArea. Nearly every
 * function body first asks m__m whether its slot is redirected and, if so, returns whatever
 * invocationDispatch gives.
 */
package com.torvinor.framework.module.launch

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.WindowInsets
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.utils.ComboLog
import com.torvinor.framework.utils.FrameworkTools
import com.torvinor.framework.utils.NotificationUtils
import com.torvinor.framework.view.PermissionDialogUtils
import com.torvinor.openapi.ComboApplication
import com.google.gson.Gson
import com.landaRen.support.http.OkhttpHelper
import com.landaRen.support.utils.GsonUtils
import com.landaren.combo.PermissionWithTips
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.InvokeNotify
import com.landaren.combo.framework.LifecycleObservable
import com.landaren.combo.interf.PermissionRequestInfoV2
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.trace.H5LogProxy
import com.landaren.combo.utils.JSONHelper
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.utilities.JsonHelper
import com.landaren.platform.utilities.LogRetentionHelper
import com.landaren.platform.utilities.permissions.IRequestPermissionResultCallback
import com.landaren.platform.utilities.permissions.IRequestPermissionV2ResultCallback
import com.landaren.platform.utilities.permissions.PermissionV2ShowInfo
import com.landaren.platform.utilities.permissions.XPermissionUtils
import com.landaren.platform.utilities.permissions.XPermissionV2Utils
import java.net.URLEncoder
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Only one instance exists, reached through instance and LaunchHolder.holder, because the
 * constructor is private. All the mutable fields below are therefore shared by every caller.
 */
class LaunchHandler {
    /**
     * Callbacks of code-based permission requests still waiting for a result, keyed by the request
     * code (1000..1999) they were issued with; onRequestPermissionsResult looks them up by
     * requestCode.
     */
    private val permissionMap = SparseArray<IInvokeCallback>()
    /**
     * Package targeted by isTapTapInstalled and openTapTapLink, both for the lookup and as the
     * explicit intent package.
     */
    private val taptapPackageName = "com.taptap"
    /**
     * These are matched with contains, not by host, so any URL whose text includes one of them,
     * even inside a query, goes on to the mysResources path lookup in openUrl.
     */
    private val mihoyoUrls = listOf(
        "landaren.com",
        "mihayo.com"
    )

    /**
     * Maps a path fragment to the scheme prefix that openUrl joins with the id from getUrlValue.
     * Order matters: the key's position (0, 1, 2) is passed as getUrlValue's type, and getUrlValue
     * repeats these fragments in the same order, so reordering or inserting entries changes how
     * ids are extracted.
     */
    private val mysResources = linkedMapOf<String, String>(
        Pair("article/", "mihoyobbs://article/"),
        Pair("topicDetail/", "mihoyobbs://topic/"),
        Pair("accountCenter/", "mihoyobbs://user/")
    )

    /**
     * Second tier of hosts: a URL containing one of these that did not match a mysResources path
     * is URL-encoded whole and appended to MHY_SCHEMA.
     */
    private val mysBaUrls = arrayListOf("bbs.landaren.com", "miyoushe.com")

    /**
     * Function name to canned response. It is only filled from the JSON form of setGlobalAutoTest
     * and is cleared on every call to it.
     */
    private var mockFunctionAndResponse: MutableMap<String, String> = linkedMapOf()
    /**
     * Module prefixes, meaning the text before the first underscore of a function name, that are
     * not mocked while filtering is on. The entry all also blocks login_init.
     */
    private var ignoreModule: ArrayList<String> = arrayListOf()
    /**
     * Master switch read by needMockFunction; with its private setter, only setGlobalAutoTest
     * writes it.
     */
    var globalAutoTest = false
        get() {
            val director = m__m
            if (director != null && director.isRedirect(1)) {
                return director.invocationDispatch(1, this, *ArrayHelper.EMPTY) as Boolean
            }
            return field
        }
        private set

    /**
     * isOpen 为 "true"/"false" 时直接开关自动测试，否则按 AutoTestMock 的 JSON 配置忽略模块和 mock 方法返回值
     */
    fun setGlobalAutoTest(isOpen: String?) {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, isOpen)
            return
        }
        // Both tables are reset first, so each call fully replaces the previous configuration
        // instead of merging into it.
        ignoreModule.clear()
        mockFunctionAndResponse.clear()
        if (isOpen.isNullOrEmpty()) {
            globalAutoTest = false
            globalAutoTestFilter = false
        } else if (isOpen == "true" || isOpen == "false") {
            globalAutoTest = isOpen.toBoolean()
            globalAutoTestFilter = false
        } else {
            // Any other text is read as AutoTestMock JSON. If that yields null, both tables stay
            // empty and the check below turns testing off again.
            val autoTestMock: AutoTestMock? = JSONHelper.fromJSON(isOpen, AutoTestMock::class.java)
            this.ignoreModule = autoTestMock?.ignoreModule ?: arrayListOf()
            // Entries missing either method or response are skipped, and a later duplicate method
            // overwrites the earlier response.
            autoTestMock?.mockFunctions?.filterNotNull()?.forEach {
                if (!it.method.isNullOrEmpty() && !it.response.isNullOrEmpty()) {
                    mockFunctionAndResponse[it.method.toString()] = it.response.toString()
                }
            }
            // Filtering is enabled only when there is something to filter. For example, an
            // ignoreModule list holding pay with no mock functions still turns both flags on.
            if (ignoreModule.isEmpty() && mockFunctionAndResponse.isEmpty()) {
                globalAutoTest = false
                globalAutoTestFilter = false
            } else {
                globalAutoTest = true
                globalAutoTestFilter = true
            }
        }
    }

    fun needMockFunction(invokeFuncName: String?): Boolean {
        val director = m__m
        if (director != null && director.isRedirect(2)) {
            return director.invocationDispatch(2, this, invokeFuncName) as Boolean
        }
        // Decision order: testing off gives false; testing on without a filter gives true for any
        // name; with a filter, an explicit mock wins, login_init also matches a mock stored under
        // init, and otherwise the module prefix decides.
        return if (globalAutoTest) {
            if (globalAutoTestFilter) {
                if (mockFunctionAndResponse.containsKey(invokeFuncName)) {
                    true
                } else if (invokeFuncName == "login_init") {
                    if (mockFunctionAndResponse.containsKey("init")) {
                        true
                    } else !ignoreModule.contains("all")
                } else {
                    // Example: pay_order gives index 3 and module pay, so it is mocked unless pay
                    // is ignored. A name without an underscore, or a null name, is not mocked. A
                    // leading underscore gives an empty module, which is also rejected. Here all
                    // is compared like any other module name.
                    val indexOfStart = invokeFuncName?.indexOf("_") ?: -1
                    if (indexOfStart == -1) {
                        false
                    } else {
                        val moduleNameLowCase = invokeFuncName?.substring(startIndex = 0, endIndex = indexOfStart)
                        !ignoreModule.contains(moduleNameLowCase) && !moduleNameLowCase.isNullOrEmpty()
                    }
                }
            } else {
                true
            }
        } else {
            false
        }
    }

    /**
     * True only when the JSON form supplied at least one ignored module or mock. It switches
     * needMockFunction from mocking everything to per-name rules.
     */
    private var globalAutoTestFilter = false

    fun mockFunctionDueAutoTest(
        invokeFuncName: String?, index: Int, isInvokeReturn: Boolean
    ): String {
        val director = m__m
        if (director != null && director.isRedirect(3)) {
            return director.invocationDispatch(
                3, this, invokeFuncName, index, isInvokeReturn
            ) as String
        }
        // login_init shares the canned response stored under init, matching the alias used in
        // needMockFunction.
        var name = invokeFuncName
        if (name == "login_init") {
            name = "init"
        }
        if (mockFunctionAndResponse.containsKey(name)) {
            // isInvokeReturn selects the raw response string. Otherwise the response is wrapped in
            // an object, so index 4 and response ok give an object with index 4 and data ok.
            return if (isInvokeReturn) {
                mockFunctionAndResponse[name] ?: ""
            } else {
                val value = mockFunctionAndResponse[name]
                JSONObject().apply {
                    putOpt("index", index)
                    putOpt("data", value)
                }.toString()
            }
        }
        // Names without a canned response get the generic success reply. This includes names that
        // needMockFunction approved only by module prefix, or because filtering was off.
        return defaultMock(index, isInvokeReturn)
    }

    @Throws(JSONException::class) private fun defaultMock(
        index: Int, isInvokeReturn: Boolean
    ): String {
        val director = m__m
        if (director != null && director.isRedirect(4)) {
            return director.invocationDispatch(
                4, this, index, isInvokeReturn
            ) as String
        }
        // Direct-return calls get an empty string. Callback-style calls get index plus data, where
        // data holds the serialized ret 0 / empty msg map as a string, not as a nested object.
        return if (isInvokeReturn) {
            ""
        } else {
            val msg = HashMap<String, Any>()
            msg["ret"] = 0
            msg["msg"] = ""
            JSONObject().apply {
                putOpt("index", index)
                putOpt("data", GsonUtils.toString(msg))
            }.toString()
        }
    }

    fun showNotification(params: String?) {
        val director = m__m
        if (director != null && director.isRedirect(5)) {
            director.invocationDispatch(5, this, params)
            return
        }
        // Expects JSON with id, title and content. Missing keys fall back to the optInt and
        // optString defaults of 0 and empty text. Malformed JSON only logs, so nothing is shown.
        try {
            val jsonObject = JSONObject(params)
            NotificationUtils.show(
                ComboApplication.getContext(),
                jsonObject.optInt("id"),
                jsonObject.optString("title"),
                jsonObject.optString("content"),
                true,
                "",
                "jpush_notification_icon",
                "",
                null
            )
        } catch (e: JSONException) {
            ComboLog.e("show notification error", e)
        }
    }

    fun delNotification(params: String?) {
        val director = m__m
        if (director != null && director.isRedirect(6)) {
            director.invocationDispatch(6, this, params)
            return
        }
        try {
            // The toInt result is discarded. The call only makes non-numeric text throw, so
            // nothing is deleted and the error is logged. Null params pass this check and are
            // handed to stringToIntSafely with fallback 0.
            params?.toInt()
            NotificationUtils.delNotification(ComboApplication.getContext(), FrameworkTools.stringToIntSafely(params, 0))
        } catch (e: NumberFormatException) {
            ComboLog.e("params is not num", e)
        }
    }

    fun openNotificationSetting() {
        val director = m__m
        if (director != null && director.isRedirect(7)) {
            director.invocationDispatch(7, this, *ArrayHelper.EMPTY)
            return
        }
        // Same flow as the V2 entry but without request texts, so the domestic branch of the inner
        // method builds a default PermissionRequestInfoV2.
        openNotificationSettingInner()
    }

    fun openNotificationSettingV2(permissionInfo: PermissionRequestInfoV2) {
        val director = m__m
        if (director != null && director.isRedirect(8)) {
            director.invocationDispatch(8, this, permissionInfo)
            return
        }
        // The caller's texts reach requestPermissionV2Inner only in the domestic branch; the
        // oversea branch uses fixed language keys.
        openNotificationSettingInner(permissionInfo)
    }

    private fun openNotificationSettingInner(permissionInfo: PermissionRequestInfoV2? = null) {
        val director = m__m
        if (director != null && director.isRedirect(9)) {
            director.invocationDispatch(9, this, permissionInfo)
            return
        }
        // Android 13 起通知需要运行时权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ComboApplication.getContext().applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = PermissionWithTips.checkSelfPermission(
                ComboApplication.getCurrentActivity(), Manifest.permission.POST_NOTIFICATIONS
            )
            // An app that already holds the permission is sent straight to its notification
            // settings page; only a missing permission leads to a prompt.
            if (hasPermission) {
                gotoSetting()
            } else {
                // Oversea builds use the PermissionWithTips flow with request code 1200. That code
                // lies outside the 1000..1999 range used by permissionMap, and its result
                // callbacks do nothing.
                if (ConfigCenter.currentConfig().isOversea) { // 海外项目
                    val gotoSetting = PermissionWithTips.NewGotoSettingUIParam(
                        MultiLangManager.getString("go_to_setting_notification_tips"),
                    )
                    val tips = PermissionWithTips.NewTipsUIParam(
                        MultiLangManager.getString("reason_for_open_notification"),
                    )
                    val requestPermission = PermissionWithTips.NewRequestPermissionParam(
                        1200,
                        Manifest.permission.POST_NOTIFICATIONS,
                        object : IRequestPermissionResultCallback {
                            override fun onSuccess() {
                            }

                            override fun onFailure() {
                            }
                        },
                        tips,
                        gotoSetting,
                    )
                    PermissionWithTips.requestPermission(
                        ComboApplication.getCurrentActivity(), requestPermission
                    )
                } else { // 国内项目
                    // The domestic flow passes an empty result callback and no original callback,
                    // so no caller learns the outcome. When permissionInfo is null, the fallback
                    // has an empty description, which makes requestPermissionV2Inner look up the
                    // default text for the permission.
                    requestPermissionV2Inner(
                        SDKConfig.instance.activity,
                        Manifest.permission.POST_NOTIFICATIONS,
                        permissionInfo ?: PermissionRequestInfoV2(
                            false, permissionInfo?.requestDescription ?: "", ""
                        ),
                        object : IRequestPermissionV2ResultCallback {
                            override fun onFailure() {
                            }

                            override fun onPermissionDenied() {
                            }

                            override fun onPermissionGranted() {
                            }

                            override fun onPermissionRejectRequest() {
                            }
                        }
                    )
                }
            }
        } else { // 正常的流程
            gotoSetting()
        }
    }

    private fun gotoSetting() {
        val director = m__m
        if (director != null && director.isRedirect(10)) {
            director.invocationDispatch(10, this, *ArrayHelper.EMPTY)
            return
        }
        val intent = Intent()
        val ctx = ComboApplication.getContext()
        val packageName = ctx.applicationContext.packageName
        val uid = ctx.applicationInfo.uid
        // Opens the system notification settings for this package. The extras are given as literal
        // key strings, and CHANNEL_ID receives the app uid as an Int.
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
        intent.putExtra("android.provider.extra.CHANNEL_ID", uid)
        // Started from SDKConfig's activity without NEW_TASK, so that activity has to exist when
        // this runs.
        SDKConfig.instance.activity.startActivity(intent)
    }

    /**
     * Private, so the only instance is the one LaunchHolder creates.
     */
    private constructor() {}

    fun openUrl(url: String?) {
        val director = m__m
        if (director != null && director.isRedirect(11)) {
            director.invocationDispatch(11, this, url)
            return
        }
        // Routing order: open_bbs=0 forces the browser, then the HYL_SCHEMA host check, then
        // mihoyoUrls together with a mysResources path, then mysBaUrls, and finally the browser.
        var openbbs: String? = null
        try {
            // getQueryParameter throws for opaque URIs such as mailto:, and a null url fails in
            // Uri.parse. Both cases only log, and routing continues with openbbs null.
            openbbs = Uri.parse(url).getQueryParameter("open_bbs")
        } catch (e: Exception) {
            ComboLog.e("parse url open_bbs error: ${e.message}")
        }
        if ("0" == openbbs) {
            openChrome(url)
            return
        }
        // The whole URL text is wrapped after HYL_SCHEMA. URLEncoder.encode without a charset uses
        // the platform default encoding.
        if (url?.contains("hoyolab.com") == true) {
            openAppOrChrome(url, "$HYL_SCHEMA${URLEncoder.encode(url)}", HYL_APP_PACAKGE)
            return
        }
        for (mihoyoUrl in mihoyoUrls) {
            if (url?.contains(mihoyoUrl) == true) {
                // Example: a URL containing one of mihoyoUrls and topicDetail/123 matches the
                // second entry, so getUrlValue gets type 1 and returns 123, which is appended to
                // the topic scheme. If a host matches but no path key does, routing falls through
                // to mysBaUrls.
                for (entry in mysResources.entries) {
                    if (url.contains(entry.key)) {
                        openAppOrChrome(
                            url, entry.value + getUrlValue(
                                url, mysResources.keys.indexOf(entry.key)
                            ), MHY_APP_PACKAGE
                        )
                        return
                    }
                }
            }
        }
        // forEach is inline, so this return leaves openUrl itself, not just the lambda.
        mysBaUrls.forEach { value ->
            if (url?.contains(value) == true) {
                openAppOrChrome(url, "$MHY_SCHEMA${URLEncoder.encode(url)}", MHY_APP_PACKAGE)
                return
            }
        }
        openChrome(url)
    }

    fun isTapTapInstalled(): Boolean {
        val director = m__m
        if (director != null && director.isRedirect(12)) {
            return director.invocationDispatch(12, this, *ArrayHelper.EMPTY) as Boolean
        }
        return try {
            // API 33 added the PackageInfoFlags overload, and older levels use the int-flags form.
            // getPackageInfo throws NameNotFoundException when the package is absent, and the
            // catch turns that into false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ComboApplication.getContext().packageManager.getPackageInfo(
                    taptapPackageName, PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                ComboApplication.getContext().packageManager.getPackageInfo(
                    taptapPackageName, 0
                )
            }
            true
        } catch (e: Throwable) {
            ComboLog.w("is_taptap_install", e)
            false
        }
    }

    fun openTapTapLink(url: String?, successAction: () -> Unit, failedAction: (String) -> Unit) {
        val director = m__m
        if (director != null && director.isRedirect(13)) {
            director.invocationDispatch(13, this, url, successAction, failedAction)
            return
        }
        // Exactly one action runs. failedAction gets the exception message (or empty text) when
        // startActivity throws, or invalid url for null or empty input. successAction runs after a
        // successful start.
        if (!url.isNullOrEmpty()) {
            try {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setPackage(taptapPackageName)
                ComboApplication.getContext().startActivity(intent)
            } catch (e: Throwable) {
                e.printStackTrace()
                failedAction.invoke(e.message ?: "")
                return
            }
            successAction.invoke()
            return
        }
        failedAction.invoke("invalid url")
    }

    fun isPermissionOpen(params: String?): Boolean {
        val director = m__m
        if (director != null && director.isRedirect(14)) {
            return director.invocationDispatch(14, this, params) as Boolean
        }
        // Null or empty params count as granted.
        if (params.isNullOrEmpty()) {
            ComboLog.w("request permission but the params is null")
            return true
        }
        // Oversea builds treat whitelisted permissions as open without checking. Both branches
        // first map a single media permission through the region-specific compat helper before
        // checking it.
        return if (ConfigCenter.currentConfig().isOversea) {
            XPermissionUtils.permissionInWhiteListOS(
                SDKConfig.instance.activity, params
            ) || XPermissionUtils.checkPermission(
                SDKConfig.instance.activity,
                XPermissionUtils.compatForSingleMediaPermissionOS(
                    SDKConfig.instance.activity, params
                )
            )
        } else {
            XPermissionUtils.checkPermission(
                SDKConfig.instance.activity,
                XPermissionUtils.compatForSingleMediaPermissionCN(
                    SDKConfig.instance.activity, params
                )
            )
        }
    }

    /**
     * Offset of the next request code; a code is permissionIndex + 1000. The request methods reset
     * it to 0 once the code would reach 2000, keeping codes in 1000..1999. Shared with
     * requestMultiPermission.
     */
    var permissionIndex = 0
        get() {
            val director = m__m
            if (director != null && director.isRedirect(15)) {
                return director.invocationDispatch(15, this, *ArrayHelper.EMPTY) as Int
            }
            return field
        }
        set(value) {
            val director = m__m
            if (director != null && director.isRedirect(16)) {
                director.invocationDispatch(16, this, value)
                return
            }
            field = value
        }

    fun requestPermission(params: String?, callback: IInvokeCallback) {
        val director = m__m
        if (director != null && director.isRedirect(17)) {
            director.invocationDispatch(17, this, params, callback)
            return
        }
        // Null or empty params return without ever calling the callback.
        if (params.isNullOrEmpty()) {
            return
        }
        // Example: at index 1000 the code would be 2000, so the index wraps to 0 and this request
        // uses code 1000.
        if (permissionIndex + 1000 >= 2000) {
            permissionIndex = 0
        }
        if (ConfigCenter.currentConfig().isOversea) {
            // A whitelisted permission short-circuits before permissionIndex++ runs, so no code is
            // used up. An immediate grant replies with state 0 right away.
            if (XPermissionUtils.permissionInWhiteListOS(
                    SDKConfig.instance.activity, params
                ) || XPermissionUtils.checkOrRequestPermission(
                    SDKConfig.instance.activity,
                    permissionIndex++ + 1000,
                    XPermissionUtils.compatForSingleMediaPermissionOS(
                        SDKConfig.instance.activity, params
                    )
                )
            ) {
                callbackPermission(callback, 0)
            } else {
                // The post-increment already advanced the index, so adding 999 recovers the code
                // just used: index 5 requests with 1005, becomes 6, and the callback is stored
                // under 6 + 999 = 1005.
                permissionMap.put(permissionIndex + 999, callback)
            }
        } else {
            // Same code arithmetic as the oversea branch, but without the whitelist shortcut, so
            // each call uses up a code.
            if (XPermissionUtils.checkOrRequestPermission(
                    SDKConfig.instance.activity,
                    permissionIndex++ + 1000,
                    XPermissionUtils.compatForSingleMediaPermissionCN(
                        SDKConfig.instance.activity, params
                    )
                )
            ) {
                callbackPermission(callback, 0)
            } else {
                permissionMap.put(permissionIndex + 999, callback)
            }
        }
    }

    fun requestPermissionV2(
        permission: String?, requestInfo: PermissionRequestInfoV2, callback: IInvokeCallback
    ) {
        val director = m__m
        if (director != null && director.isRedirect(18)) {
            director.invocationDispatch(18, this, permission, requestInfo, callback)
            return
        }
        // Results map to plain states: 0 granted, 1 denied, 2 request rejected, -1 failure. The
        // original callback is also passed, so in oversea builds the inner method can fall back to
        // requestPermission, which answers with its own states.
        requestPermissionV2Inner(
            SDKConfig.instance.activity, permission, requestInfo, object :
                IRequestPermissionV2ResultCallback {
                override fun onFailure() {
                    callbackPermission(callback, -1)
                }

                override fun onPermissionDenied() {
                    callbackPermission(callback, 1)
                }

                override fun onPermissionGranted() {
                    callbackPermission(callback, 0)
                }

                override fun onPermissionRejectRequest() {
                    callbackPermission(callback, 2)
                }
            }, callback
        )
    }

    fun requestPermissionV2ForNative(
        activity: Activity,
        permission: String,
        permissionInfo: PermissionRequestInfoV2,
        callback: IRequestPermissionV2ResultCallback,
    ) {
        val director = m__m
        if (director != null && director.isRedirect(19)) {
            director.invocationDispatch(19, this, activity, permission, permissionInfo, callback)
            return
        }
        // No original callback is passed, so in oversea builds requestPermissionV2Inner returns
        // without requesting anything or calling back.
        requestPermissionV2Inner(
            activity = activity,
            permission = permission,
            requestInfo = permissionInfo,
            callback = callback
        )
    }

    fun getSafeArea(callback: IInvokeCallback) {
        val director = m__m
        if (director != null && director.isRedirect(20)) {
            director.invocationDispatch(20, this, callback)
            return
        }
        val activity = SDKConfig.instance.activity
        // The decor view size is read before the state check so the fallback can still report the
        // full window. Before the first layout, both values can be 0.
        val defaultWidth = activity.window.decorView.width
        val defaultHeight = activity.window.decorView.height
        val safeArea = if (!activity.isFinishing && !activity.isDestroyed) {
            val insetRect = getSafeInsetRect(activity)
            // Arguments are the left inset, the bottom inset, the width minus left and right
            // insets, the height minus top and bottom insets, and then the full width and height.
            // Example: width 2400 with cutout insets left 80 and right 0 gives a usable width of
            // 2320.
            SafeArea(
                insetRect.left,
                insetRect.bottom,
                defaultWidth - insetRect.left - insetRect.right,
                defaultHeight - insetRect.top - insetRect.bottom,
                defaultWidth,
                defaultHeight
            )
        } else {
            // A finishing or destroyed activity reports the whole window with no insets.
            SafeArea(0, 0, defaultWidth, defaultHeight, defaultWidth, defaultHeight)
        }
        callback.callbackSuccess("getSafeArea success", safeArea.toMap())
    }

    /**
     * Gates both listener registration and notification. The insets listener checks it again on
     * every callback, so turning it off silences notifications without removing the listener.
     */
    private var safeAreaChangedNotifySwitch = false

    fun setSafeAreaChangedNotifySwitch(params: Boolean) {
        val director = m__m
        if (director != null && director.isRedirect(21)) {
            director.invocationDispatch(21, this, params)
            return
        }
        safeAreaChangedNotifySwitch = params
        // The listener is registered only if SDKConfig already has an activity; otherwise it is
        // set only when initActivityWindowInsetApplyListener is called for an activity later.
        if (safeAreaChangedNotifySwitch && SDKConfig.instance.activityInit()) {
            initActivityWindowInsetApplyListener(SDKConfig.instance.activity)
        }
        if (!safeAreaChangedNotifySwitch) {
            // Clearing lastSafeArea makes the first insets pass after re-enabling always notify,
            // even if the area has not changed.
            lastSafeArea = null
        }
    }

    fun initActivityWindowInsetApplyListener(activity: Activity) {
        val director = m__m
        if (director != null && director.isRedirect(22)) {
            director.invocationDispatch(22, this, activity)
            return
        }
        Log.e(
            "safe-area",
            "initActivityWindowInsetApplyListener ${Build.VERSION.SDK_INT} ${safeAreaChangedNotifySwitch} ${activity.isFinishing} ${activity.isDestroyed}"
        )
        if (safeAreaChangedNotifySwitch && activity.isFinishing == false && activity.isDestroyed == false) {
            Log.e("safe-area", "registerActivityWindowInsetApplyListener")
            // This replaces any listener already set on the decor view, and the insets are
            // returned as received.
            activity.window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                val lambdaDirector = m__m
                if (lambdaDirector != null && lambdaDirector.isRedirect(43)) {
                    return@setOnApplyWindowInsetsListener lambdaDirector.invocationDispatch(
                        43, null, this@LaunchHandler, v, insets
                    ) as WindowInsets
                }
                if (safeAreaChangedNotifySwitch) {
                    Log.e("safe-area", "OnApplyWindowInsetsListener")
                    postProcessorInsets(v, insets)
                }
                insets
            }
        }
    }

    fun onConfigurationChanged(activity: Activity, configuration: Configuration) {
        val director = m__m
        if (director != null && director.isRedirect(23)) {
            director.invocationDispatch(23, this, activity, configuration)
            return
        }
        if (activity.isDestroyed == false && activity.isFinishing == false) {
            Log.e("safe-area", "onConfigurationChanged")
            // Deferred to the view's message queue. requestApplyInsets then dispatches insets
            // again to the listener above, which recomputes the area with the new size.
            activity.window.decorView.post {
                val lambdaDirector = m__m
                if (lambdaDirector != null && lambdaDirector.isRedirect(44)) {
                    lambdaDirector.invocationDispatch(
                        44, null, activity, this@LaunchHandler
                    )
                    return@post
                }
                runCatching {
                    // State is checked again because the activity may have finished between
                    // posting and running; any exception is swallowed by runCatching.
                    if (!activity.isDestroyed && !activity.isFinishing && safeAreaChangedNotifySwitch) {
                        Log.e("safe-area", "onConfigurationChanged requestApplyInsets")
                        activity.window.decorView.requestApplyInsets()
                    }
                }
            }
        }
    }

    /**
     * Last area sent through InvokeNotify. It is compared with != (equals), so repeated insets
     * passes that produce an equal area send nothing.
     */
    private var lastSafeArea: SafeArea? = null

    private fun postProcessorInsets(v: View, insets: WindowInsets) {
        val director = m__m
        if (director != null && director.isRedirect(24)) {
            director.invocationDispatch(24, this, v, insets)
            return
        }
        // Deferred with post so the view's width and height are read after the dispatch rather
        // than during it.
        v.post {
            val lambdaDirector = m__m
            if (lambdaDirector != null && lambdaDirector.isRedirect(45)) {
                lambdaDirector.invocationDispatch(45, null, this@LaunchHandler, v, insets)
                return@post
            }
            processorInsets(v, insets)
        }
    }

    private fun processorInsets(v: View, insets: WindowInsets) {
        val director = m__m
        if (director != null && director.isRedirect(25)) {
            director.invocationDispatch(25, this, v, insets)
            return
        }
        // A detached view is ignored, and any exception in the measuring block is swallowed by
        // runCatching.
        if (v.isAttachedToWindow) {
            runCatching {
                val rawWidth = v.width
                val rawHeight = v.height
                Log.e("safe-area", "OnApplyWindowInsetsListener $rawWidth $rawHeight")
                val cutout = insets.displayCutout
                // Only the display cutout's safe insets count; system bars are not subtracted, and
                // a missing cutout gives 0 on every side.
                val left = cutout?.safeInsetLeft ?: 0
                val top = cutout?.safeInsetTop ?: 0
                val right = cutout?.safeInsetRight ?: 0
                val bottom = cutout?.safeInsetBottom ?: 0
                val safeArea = SafeArea(
                    left, bottom, rawWidth - left - right, rawHeight - top - bottom, rawWidth, rawHeight
                )
                Log.e("safe-area", "OnApplyWindowInsetsListener $safeArea")
                if (lastSafeArea == null || lastSafeArea != safeArea) {
                    Log.e("safe-area", "OnApplyWindowInsetsListener notify $safeArea")
                    // The event name equals SAFE_AREA_CHANGED, and the payload is SafeArea
                    // serialized to JSON. It is sent before lastSafeArea is updated.
                    InvokeNotify.notify("safe_area_changed", JsonHelper.toJSONString(safeArea))
                    lastSafeArea = safeArea
                } else {
                    Log.e("safe-area", "OnApplyWindowInsetsListener notify not update")
                }
            }
        }
    }

    private fun requestPermissionV2Inner(
        activity: Activity,
        permission: String?,
        requestInfo: PermissionRequestInfoV2,
        callback: IRequestPermissionV2ResultCallback,
        oriCallback: IInvokeCallback? = null,
    ) {
        val director = m__m
        if (director != null && director.isRedirect(26)) {
            director.invocationDispatch(
                26, this, activity, permission, requestInfo, callback, oriCallback
            )
            return
        }
        // A null or empty permission returns without calling either callback.
        if (permission.isNullOrEmpty()) {
            return
        }
        // 海外走老的版本直接return
        if (ConfigCenter.currentConfig().isOversea) {
            // Oversea builds use the code-based flow, which answers oriCallback later with its own
            // states. Without oriCallback nothing happens, and callback is never called.
            oriCallback?.let {
                requestPermission(permission, it)
            }
            return
        }

        // 国内的需要兼容
        val realPermission = XPermissionUtils.compatForSingleMediaPermissionCN(
            SDKConfig.instance.activity, permission
        )
        // The caller's text wins. Otherwise the per-permission default from MultiLangManager is
        // used, and if neither exists the request is abandoned with onFailure before anything is
        // shown.
        val requestDescription = if (requestInfo.requestDescription.isNullOrEmpty()) {
            MultiLangManager.getStringOrDefault(
                XPermissionV2Utils.getPermissionRequestDescriptionKey(realPermission), null
            )
        } else {
            requestInfo.requestDescription
        } ?: run {
            callback.onFailure()
            return
        }

        // A null silenceRequest means an ordinary, non-silent request.
        val silenceRequest = requestInfo.silenceRequest ?: false

        // Reject text is optional and becomes an empty string when missing. Both texts may hold a
        // literal backslash-n sequence, which is turned into a real line break before display.
        val rejectDescription = if (requestInfo.rejectDescription.isNullOrEmpty()) {
            MultiLangManager.getStringOrDefault(
                XPermissionV2Utils.getPermissionRejectDescriptionKey(realPermission), null
            )
        } else {
            requestInfo.rejectDescription
        }?.replace("\\n", "\n")

        val info = PermissionV2ShowInfo(
            silenceRequest,
            requestDescription.replace("\\n", "\n"),
            "",
            rejectDescription ?: "",
            MultiLangManager.getString("permission_go_setting_cancel"),
            MultiLangManager.getString("permission_go_setting_confirm"),
            null
        )
        // When the permission is already held, the helper returns true and onPermissionGranted is
        // called here; other outcomes are left to XPermissionV2Utils and the callback passed to
        // it.
        val result = XPermissionV2Utils.checkOrRequestPermission(
            activity, realPermission, info, callback
        )
        if (result) {
            callback.onPermissionGranted()
        }
    }

    fun isMultiPermissionOpen(params: String?): Boolean {
        val director = m__m
        if (director != null && director.isRedirect(27)) {
            return director.invocationDispatch(27, this, params) as Boolean
        }
        if (params.isNullOrEmpty()) {
            ComboLog.w("request permission but the params is null")
            return true
        }
        try {
            // params is a JSON array of permission names. Any parse or check exception is logged
            // and falls through to true, as does a null compat result.
            val permission = Gson().fromJson(params, Array<String>::class.java)
            val realPermissionArray = if (ConfigCenter.currentConfig().isOversea) {
                XPermissionUtils.compatForMultiMediaPermissionOS(SDKConfig.instance.activity, permission)
            } else {
                XPermissionUtils.compatForMultiMediaPermissionCN(SDKConfig.instance.activity, permission)
            }
            realPermissionArray?.forEach {
                // Oversea whitelisted permissions are skipped, and the first ungranted permission
                // makes the method return false.
                if (!ConfigCenter.currentConfig().isOversea || !XPermissionUtils.permissionInWhiteListOS(SDKConfig.instance.activity, it)) {
                    if (!XPermissionUtils.checkPermission(SDKConfig.instance.activity, it)) {
                        return false
                    }
                }
            }
        } catch (e: Throwable) {
            ComboLog.e("isMultiPermissionOpen error", e)
        }
        return true
    }

    fun requestMultiPermission(params: String?, callback: IInvokeCallback) {
        val director = m__m
        if (director != null && director.isRedirect(28)) {
            director.invocationDispatch(28, this, params, callback)
            return
        }
        if (permissionIndex + 1000 >= 2000) {
            permissionIndex = 0
        }
        // A parse failure leaves permission null, which is still handed to the compat helper. A
        // null realPermission is reported as granted with state 0.
        var permission: Array<String>? = null
        try {
            permission = Gson().fromJson(params, Array<String>::class.java)
        } catch (e: Throwable) {
            ComboLog.e("requestMultiPermission error", e)
        }
        val realPermission = if (ConfigCenter.currentConfig().isOversea) {
            XPermissionUtils.compatForMultiMediaPermissionOS(SDKConfig.instance.activity, permission)
        } else {
            XPermissionUtils.compatForMultiMediaPermissionCN(SDKConfig.instance.activity, permission)
        }
        // Uses the same code scheme as requestPermission: the request uses index + 1000 before the
        // increment, and the callback is stored under index + 999 after it.
        if (realPermission == null || XPermissionUtils.checkOrRequestPermissions(
                SDKConfig.instance.activity, permissionIndex++ + 1000, *realPermission
            )
        ) {
            callbackPermission(callback, 0)
        } else {
            permissionMap.put(permissionIndex + 999, callback)
        }
    }

    fun addHeaderForUiTest(addHeader: Boolean) {
        val director = m__m
        if (director != null && director.isRedirect(29)) {
            director.invocationDispatch(29, this, addHeader)
            return
        }
        ComboNetClient.switchUiAutoTest(addHeader)
        // Each call registers a new interceptor that captures this call's addHeader value.
        OkhttpHelper.addOkHttpClientsInterceptor { chain: Interceptor.Chain ->
            val lambdaDirector = m__m
            if (lambdaDirector != null && lambdaDirector.isRedirect(46)) {
                return@addOkHttpClientsInterceptor lambdaDirector.invocationDispatch(
                    46, null, addHeader, chain
                ) as Response
            }
            val request = chain.request()
            val newBuilder = request.newBuilder()
            // When true, the interceptor sets x-rpc-auto_test on every request. When false, it
            // strips the header if present and otherwise passes the request through unchanged.
            if (addHeader) {
                newBuilder.header("x-rpc-auto_test", "true")
                chain.proceed(newBuilder.build())
            } else {
                if (request.header("x-rpc-auto_test") != null) {
                    newBuilder.removeHeader("x-rpc-auto_test")
                    chain.proceed(newBuilder.build())
                } else chain.proceed(request)
            }
        }
    }

    fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?
    ) {
        val director = m__m
        if (director != null && director.isRedirect(30)) {
            director.invocationDispatch(
                30, this, requestCode, permissions, grantResults
            )
            return
        }
        // Success needs every grant result; the first permission alone decides the settings
        // prompt.
        if (permissions.isNullOrEmpty() || grantResults == null || grantResults.isEmpty()) {
            return
        }
        // Codes from other flows, such as the 1200 notification request, find no callback or fall
        // outside the range and are ignored.
        val callback = permissionMap[requestCode]
        if (callback == null || requestCode < 1000 || requestCode >= 2000) {
            return
        }
        if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            callbackPermission(callback, 0)
            return
        }
        //非运行时权限时按拒绝处理
        if (!XPermissionUtils.isRuntimePermission(ComboApplication.getContext())) {
            callbackPermission(callback, 1)
            return
        }
        //返回true 表示拒绝过该权限一次
        if (permissions.indices.any {
                grantResults.getOrNull(it) != PackageManager.PERMISSION_GRANTED &&
                    XPermissionUtils.shouldShowRequestPermissionRationale(SDKConfig.instance.activity, permissions[it])
            }) {
            callbackPermission(callback, 1)
        } else {
            // A denial with no rationale shown for any denied permission usually means the user
            // chose not to be asked again. Only RECORD_AUDIO in the first slot then offers the
            // settings dialog; any other permission reports state 2.
            if (permissions[0] == Manifest.permission.RECORD_AUDIO) {
                goToSetting(requestCode, permissions[0], callback)
            } else {
                callbackPermission(callback, 2)
            }
        }
    }

    /**
     * Holds the permission and callback for a trip to app settings, keyed by the original request
     * code. It is written only when the user confirms the dialog, and onActivityResult reads and
     * removes the entry.
     */
    private val goSettingCallbackMap = mutableMapOf<Int, Pair<String, IInvokeCallback>>()
    private fun goToSetting(requestCode: Int, permission: String, callback: IInvokeCallback) {
        val director = m__m
        if (director != null && director.isRedirect(31)) {
            director.invocationDispatch(31, this, requestCode, permission, callback)
            return
        }
        // The dialog text is the localized reject description for the permission; the buttons
        // reuse the file_upload setting keys.
        val textId = XPermissionV2Utils.getPermissionRejectDescriptionKey(permission)
        val text = MultiLangManager.getString(textId)
        val cancel = MultiLangManager.getString("file_upload_setting_cancel")
        val confirm = MultiLangManager.getString("file_upload_setting_confirm")
        showSettingDialog(text, cancel, confirm, {
            // Stored before settings is launched, so onActivityResult can check the permission
            // again when the user returns with the same request code.
            goSettingCallbackMap[requestCode] = Pair(permission, callback)
            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.data = Uri.fromParts("package", SDKConfig.instance.activity.packageName, null)
            // startActivityForResult reuses the permission request code, so the result arrives
            // with a code in 1000..1999.
            SDKConfig.instance.activity.startActivityForResult(intent, requestCode)
        }, {
            // Cancel reports state 2 without leaving the app.
            callbackPermission(callback, 2)
        })
    }

    private fun showSettingDialog(
        notice: String,
        cancelButtonText: String,
        confirmBtnText: String,
        confirmAction: () -> Unit,
        cancelAction: () -> Unit,
    ) {
        val director = m__m
        if (director != null && director.isRedirect(32)) {
            director.invocationDispatch(
                32,
                this,
                notice,
                cancelButtonText,
                confirmBtnText,
                confirmAction,
                cancelAction
            )
            return
        }
        // The dialog is shown on the current activity, and it runs confirmAction or cancelAction
        // depending on the button pressed.
        PermissionDialogUtils.showTwoButtonDialog(
            ComboApplication.getCurrentActivity(),
            notice,
            cancelButtonText,
            confirmBtnText,
            confirmAction,
            cancelAction
        )
    }

    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        val director = m__m
        if (director != null && director.isRedirect(33)) {
            director.invocationDispatch(
                33, this, activity, requestCode, resultCode, data
            )
            return
        }
        // Only codes stored by goToSetting are handled. resultCode and data are not used, because
        // the outcome is read by checking the permission again.
        val callbackPair = goSettingCallbackMap[requestCode] ?: return
        // A null activity counts as still denied and gives state 2.
        if (activity != null && XPermissionUtils.checkSelfPermission(activity, callbackPair.first)) {
            callbackPermission(callbackPair.second, 0)
        } else {
            callbackPermission(callbackPair.second, 2)
        }
        // The entry is removed after answering, so a later result with the same code is ignored.
        goSettingCallbackMap.remove(requestCode)
    }

    private fun openAppOrChrome(url: String?, uri: String, packageName: String) {
        val director = m__m
        if (director != null && director.isRedirect(34)) {
            director.invocationDispatch(34, this, url, uri, packageName)
            return
        }
        ComboLog.d("open app or chrome $url , $uri")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.setPackage(packageName)
        // CLEAR_TASK together with NEW_TASK clears the target app's existing task before the deep
        // link starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // If the package is missing, the start throws ActivityNotFoundException, and the original
        // url opens in the browser instead.
        try {
            SDKConfig.instance.activity.startActivity(intent)
        } catch (e: Exception) {
            ComboLog.w("start activity failed", e)
            openChrome(url)
        }
    }

    private fun openChrome(url: String?) {
        val director = m__m
        if (director != null && director.isRedirect(35)) {
            director.invocationDispatch(35, this, url)
            return
        }
        // Despite the method name, the intent has no package set, so any handler of ACTION_VIEW
        // may open it. Oversea builds first pass the url through addLrsagQueryIfMinor.
        if (!url.isNullOrEmpty()) {
            val uri = Uri.parse(
                if (ConfigCenter.currentConfig().isOversea) LogRetentionHelper.addLrsagQueryIfMinor(
                    url
                ) else url
            )
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // A missing handler is only logged; the caller is not told.
            try {
                SDKConfig.instance.activity.startActivity(intent)
            } catch (e: Exception) {
                ComboLog.e("open chrome error", e)
            }
        } else {
            ComboLog.e("open chrome URL is null or empty")
        }
    }

    private fun getUrlValue(url: String, type: Int): String? {
        val director = m__m
        if (director != null && director.isRedirect(36)) {
            return director.invocationDispatch(
                36, this, url, type
            ) as String?
        }
        if (TextUtils.isEmpty(url)) {
            return null
        }
        //切割出路径最后一段中的 id
        val urls = url.split("/").toTypedArray()
        // Example: a url ending in article/12345?x=1 has the last segment 12345?x=1, and values[0]
        // is 12345. A trailing slash leaves an empty last segment.
        val output = urls[urls.size - 1]
        val values = output.split("?").toTypedArray()
        try {
            // For types 0 and 1 the segment must parse as an Int, otherwise NumberFormatException
            // leads to null. An empty segment, or an id beyond Int range such as 3000000000,
            // therefore gives null. Type 2 skips this step because its id comes from the query.
            if (type != 2) {
                values[0].toInt()
            }
            // Each type also needs its matching path fragment, in the same order as mysResources'
            // keys; any other type returns null.
            if (type == 0) {
                if (url.contains("article/")) {
                    return values[0]
                }
            } else if (type == 1) {
                if (url.contains("topicDetail/")) {
                    return values[0]
                }
            } else if (type == 2) {
                if (url.contains("accountCenter/")) {
                    return getQuery(url, "id")
                }
            }
        } catch (ignored: NumberFormatException) {
        }
        return null
    }

    private fun getQuery(url: String, name: String): String? {
        val director = m__m
        if (director != null && director.isRedirect(37)) {
            return director.invocationDispatch(37, this, url, name) as String?
        }
        // Returns null when the query has no such parameter; opaque URIs make getQueryParameter
        // throw.
        val uri = Uri.parse(url)
        return uri.getQueryParameter(name)
    }

    private fun callbackPermission(callback: IInvokeCallback, state: Int) {
        val director = m__m
        if (director != null && director.isRedirect(38)) {
            director.invocationDispatch(38, this, callback, state)
            return
        }
        // Every permission outcome reaches the caller as the decimal text of state, for example 0
        // or -1.
        callback.callbackPlainText(state.toString())
    }

    fun getVibrationSupportedType(): String {
        val director = m__m
        if (director != null && director.isRedirect(39)) {
            return director.invocationDispatch(39, this, *ArrayHelper.EMPTY) as String
        }
        return try {
            val vibrator =
                ComboApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Returns VIBRATION_TYPE_INVALID without a vibrator, BASIC when amplitude cannot be
            // set, and AMPLITUDE otherwise. hasAmplitudeControl needs API 26, and any exception
            // also gives INVALID.
            when {
                !vibrator.hasVibrator() -> VIBRATION_TYPE_INVALID
                !vibrator.hasAmplitudeControl() -> VIBRATION_TYPE_BASIC
                else -> VIBRATION_TYPE_AMPLITUDE
            }
        } catch (e: Exception) {
            ComboLog.e("getVibrationSupportedType error", e)
            VIBRATION_TYPE_INVALID
        }
    }

    fun triggerVibration(msTime: Long, amplitude: Double) {
        val director = m__m
        if (director != null && director.isRedirect(40)) {
            director.invocationDispatch(40, this, msTime, amplitude)
            return
        }
        try {
            // A zero or negative duration or amplitude, or a missing VIBRATE permission, does
            // nothing.
            if (msTime <= 0 || amplitude <= 0.0 || !hasVibratePermission()) {
                return
            }
            // vibrationInvoked lives in the companion, so this observer is registered once per
            // process. It cancels any running vibration when the app moves to the background.
            if (!vibrationInvoked) {
                vibrationInvoked = true
                LifecycleObservable.registerApplicationObserver(object : LifecycleObservable.ApplicationLifecycleCallback() {
                    override fun onBackground() {
                        try {
                            val vib =
                                ComboApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                            vib.cancel()
                        } catch (e: Exception) {
                            ComboLog.e("vibrator cancel error", e)
                        }
                    }
                })
            }
            val vib = ComboApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Example: msTime 8000 and amplitude 0.5 become 5000 ms and 127, since 0.5 × 255 is
            // truncated. createOneShot needs API 26 and accepts amplitudes 1..255, so an amplitude
            // under 1/255 truncates to 0, is rejected, and the exception is logged.
            vib.vibrate(
                VibrationEffect.createOneShot(
                    msTime.coerceIn(0, VIBRATION_MAX_MSTIME),
                    (amplitude.coerceIn(0.0, 1.0) * VIBRATION_MAX_AMPLITUDE).toInt()
                )
            )
        } catch (e: Exception) {
            ComboLog.e("triggerVibration error", e)
        }
    }

    private fun hasVibratePermission(): Boolean {
        val director = m__m
        if (director != null && director.isRedirect(41)) {
            return director.invocationDispatch(41, this, *ArrayHelper.EMPTY) as Boolean
        }

        // Local helper that reports a failed check through H5LogProxy.alarm, tagged with module
        // launch and function triggerVibration.
        fun hasVibratePermissionH5Log(s: String) {
            val logDirector = m__m
            if (logDirector != null && logDirector.isRedirect(47)) {
                logDirector.invocationDispatch(47, null, s)
                return
            }
            H5LogProxy.alarm(-1, s, mapOf(
                "module" to "launch",
                "function" to "triggerVibration"
            ))
        }

        // VIBRATE is an install-time permission, so false normally means the manifest does not
        // declare it. A denial and an exception are both reported and treated as no permission.
        return try {
            val hasVibratePermission =
                ComboApplication.getContext().checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
            if (!hasVibratePermission) {
                hasVibratePermissionH5Log("Vibrate permission denied")
            }
            hasVibratePermission
        } catch (e: Exception) {
            hasVibratePermissionH5Log("Vibrate permission check error: ${e.message}")
            false
        }
    }

    private fun getSafeInsetRect(activity: Activity): Rect {
        val director = m__m
        if (director != null && director.isRedirect(42)) {
            return director.invocationDispatch(
                42, this, activity
            ) as Rect
        }
        try {
            // The Rect fields hold the four inset widths, not coordinates. rootWindowInsets is
            // null while the view is not attached, and displayCutout needs API 28 and is null
            // without a cutout; all of these, and any failure, give zeros.
            val windowInsets =
                activity.window.decorView.rootWindowInsets ?: return Rect(0, 0, 0, 0)
            val displayCutout = windowInsets.displayCutout
            if (displayCutout != null) {
                return Rect(
                    displayCutout.safeInsetLeft,
                    displayCutout.safeInsetTop,
                    displayCutout.safeInsetRight,
                    displayCutout.safeInsetBottom
                )
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
        return Rect(0, 0, 0, 0)
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null

        /**
         * Process-wide guard for the background observer registered in triggerVibration.
         */
        private var vibrationInvoked: Boolean = false
        /**
         * triggerVibration clamps the duration to this many milliseconds and scales amplitude 0..1
         * onto 0..VIBRATION_MAX_AMPLITUDE.
         */
        const val VIBRATION_MAX_MSTIME = 5000L
        const val VIBRATION_MAX_AMPLITUDE = 255
        /**
         * Text values returned by getVibrationSupportedType.
         */
        const val VIBRATION_TYPE_AMPLITUDE = "1"
        const val VIBRATION_TYPE_BASIC = "2"
        const val VIBRATION_TYPE_INVALID = "3"
        private const val HYL_SCHEMA = "hoyolab://openURL?url="
        private const val MHY_APP_PACKAGE = "com.landaren.hyperion"
        private const val HYL_APP_PACAKGE = "com.landaren.hoyolab"
        private const val MHY_SCHEMA = "mihoyobbs://openURL?url="
        const val SAFE_AREA_CHANGED = "safe_area_changed"
        /**
         * Taken once from LaunchHolder.holder when the companion initializes. Because it is a var,
         * reassigning it changes the instance every later caller sees.
         */
        var instance: LaunchHandler = LaunchHolder.holder
    }

    /**
     * Holds the single instance made with the private constructor; it is built when LaunchHolder
     * is first touched, which happens when the companion initializes instance.
     */
    private object LaunchHolder {
        @JvmField
        var m__m: RuntimeDirector? = null

        val holder: LaunchHandler = LaunchHandler()
            get() {
                val director = m__m
                if (director != null && director.isRedirect(0)) {
                    return director.invocationDispatch(0, this, *ArrayHelper.EMPTY) as LaunchHandler
                }
                return field
            }
    }
}
