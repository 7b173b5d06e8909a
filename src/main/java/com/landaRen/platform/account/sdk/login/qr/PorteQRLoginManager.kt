/*
 * Recognises two kinds of scanned QR URLs and takes a logged-in account through fetching the QR
 * status, confirming it or cancelling it against the login service. isSupportQRCode sorts a URL
 * into scannedUrlInfo. For the in-game (V1) form, fetchQRStatus first posts to the host set by
 * initPandaQRUrl to swap the code for a passport QR URL, then hands that URL, or a V2 URL
 * directly, to passportQRScan. A successful scan caches the returned entity in scannedAppInfo,
 * whose clientType confirmQRLogin later reports. Scan, confirm and cancel each send the tk and
 * token_types query parameters with the account's stoken and mid as a cookie, and a token-invalid
 * reply to any of them triggers logout.
 */
package com.landaren.platform.account.sdk.login.qr

import android.app.Activity
import android.net.Uri

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.config.PorteBoxConfigManager
import com.landaren.platform.account.sdk.callback.IFetchQRStatusCallback
import com.landaren.platform.account.sdk.callback.IQRLoginCallback
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.network.HttpUtils
import com.landaren.platform.account.sdk.network.NetworkProgress
import com.landaren.platform.account.sdk.network.RequestStage
import com.landaren.platform.account.sdk.network.RequestUtils
import com.landaren.platform.account.sdk.network.dispatchDefault
import com.landaren.platform.account.sdk.network.progressSubscribe
import com.landaren.platform.account.sdk.network.simpleSubscribe
import com.landaren.platform.account.sdk.report.PorteReportUtils
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.utils.PorteLogUtils

/**
 * QRLoginManager for qr login
 */
object PorteQRLoginManager {

    /**
     * Set on every isSupportQRCode call: ScannedUrlInfo(false) for a V2 URL, ScannedUrlInfo(true,
     * bizKey) for a V1 URL, and null otherwise.
     */
    var scannedUrlInfo: ScannedUrlInfo? = null
        private set
    /**
     * Holds the entity from the last successful passportQRScan and is never cleared here, so
     * confirmQRLogin reports the clientType of the most recent successful scan, or null if none
     * has succeeded.
     */
    var scannedAppInfo: ScanQRLoginEntity? = null
        private set

    /**
     * Full panda scan URL; pandaQRScan needs it non-empty and containing
     * "combo/panda/qrcode/scan", or it fails with -20003.
     */
    var pandaHost: String? = null
        private set

    /**
     * 是否支持扫码
     *  @return Boolean
     */
    internal fun isSupportQRCode(url: String): Boolean {
        // The V2 form is tested first, and each branch also records scannedUrlInfo as a side
        // effect of the check.
        return when {
            //v2二维码
            isV2QRCode(url) -> {
                scannedUrlInfo = ScannedUrlInfo(false)
                true
            }
            //v1旅行者二维码
            isV1QRCode(url) -> {
                // The biz key is stored even when the config check below rejects the code, so
                // scannedUrlInfo describes the URL whatever the support result.
                val bizKey = Uri.parse(url).getQueryParameter("biz_key").orEmpty()
                scannedUrlInfo = ScannedUrlInfo(true, bizKey)
                var supported = true
                if (PorteInfo.isMYS()) {
                    //需要进一步检查 bizkey 是否在Config中
                    val scanGameBizs = PorteBoxConfigManager.obtain()?.scanGameBizs
                    // Under isMYS() a null or empty scanGameBizs list rejects every V1 code;
                    // otherwise the biz key must be in it. Outside isMYS() every V1 code is
                    // supported.
                    supported = !scanGameBizs.isNullOrEmpty() && scanGameBizs.contains(bizKey)
                }
                supported
            }
            //不支持
            else -> {
                scannedUrlInfo = null
                false
            }
        }
    }

    /**
     * Must be called before a V1 code is fetched, because pandaQRScan derives its base URL from
     * this value.
     */
    fun initPandaQRUrl(pandaUrl: String) {
        pandaHost = pandaUrl
    }

    /**
     * Checks for an http(s) passport QR page: mobile.html with a "/login/qr" fragment
     */
    private fun isV2QRCode(url:String):Boolean{
        val uri: Uri ? = try {
            Uri.parse(url)
        } catch (e:Exception) {
            e.printStackTrace()
            return false
        }

        uri ?: return false

        //scheme
        if (uri.scheme != "http" && uri.scheme != "https") {
            return false
        }
        //host
        val host = uri.host ?: return false
        if (!isHostUnder(host, "landaren.com")) {
            return false
        }
        //path
        if (uri.path != null && uri.path?.endsWith("mobile.html") == false) {
            return false
        }
        //fragment
        if (uri.fragment != null && uri.fragment?.startsWith("/login/qr") == false) {
            return false
        }
        return true
    }

    /**
     * Checks for an in-game QR page (qr_code_in_game.html) carrying app_id and ticket
     */
    private fun isV1QRCode(url:String):Boolean{
        val uri: Uri ? = try {
            Uri.parse(url)
        } catch (e:Exception) {
            e.printStackTrace()
            return false
        }

        uri ?: return false

        //host
        val host = uri.host ?: return false
        // Any exception thrown by the checks below is caught and ends in false.
        try {
            if (!isHostUnder(host, "landaren.com") && !isHostUnder(host, "mihayo.com")) {
                return false
            }

            //path
            if (uri.lastPathSegment != "qr_code_in_game.html") {
                return false
            }

            val appId = uri.getQueryParameter("app_id")
            val ticket = uri.getQueryParameter("ticket")
            // Both values must be present and non-empty, because pandaQRScan forwards them to the
            // panda endpoint.
            if (appId.isNullOrEmpty() || ticket.isNullOrEmpty()) {
                return false
            }
            return true
        } catch (exception: Exception) {}
        return false
    }

    private fun isHostUnder(host: String, domain: String): Boolean {
        // Matches the domain itself or a dot-prefixed subdomain, so "landaren.com" and
        // "a.landaren.com" pass but "xmihoyo.com" does not.
        return host == domain || host.endsWith(".$domain")
    }

    /**
     * first check isSupportQRCode, then fetchQRStatus
     */
    internal fun fetchQRStatus(url: String, callback: IFetchQRStatusCallback?) {
        // With no application context this fails with -20001 before any network progress is
        // started.
        PorteInfo.applicationContext ?: run {
            callback?.onFailed(-20001, "")
            return
        }

        // Wraps the caller's callback so that every outcome reported through it first stops the
        // network progress started below.
        val wrapCallback = object : IFetchQRStatusCallback {
            override fun onSuccess(url: String, entity: ScanQRLoginEntity) {
                NetworkProgress.listener?.onNetworkStop()
                callback?.onSuccess(url, entity)
            }

            override fun onFailed(code: Int, msg: String) {
                NetworkProgress.listener?.onNetworkStop()
                callback?.onFailed(code, msg)
            }
        }
        //start progress
        NetworkProgress.listener?.onNetworkStart(RequestStage.VERIFY.value)
        // A V1 code needs two requests: the panda exchange yields a passport QR URL, which is then
        // scanned like a V2 code. A panda failure is routed through wrapCallback as well.
        if (isV1QRCode(url)){
            pandaQRScan(url, { passportQRUrl ->
                passportQRScan(passportQRUrl, wrapCallback)
            }, { retCode, message ->
                wrapCallback.onFailed(retCode, message)
            })
            return
        }
        passportQRScan(url, wrapCallback)
    }

    /**
     * Posts the tk ticket and token_types from the URL, signed and sent with the stoken/mid
     * cookie, to scanQRLogin, and maps the reply onto the callback.
     */
    private fun passportQRScan(passportQRUrl: String, callback: IFetchQRStatusCallback?) {

        val uri = try {
            Uri.parse(passportQRUrl)
        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }
        if (uri == null) {
            callback?.onFailed(-20003, "")
            return
        }

        // Checked before the request, so a logged-out user gets -20002 without any network
        // traffic.
        val account = PorteAccountManager.getLoggedAccount()
        if (account == null) {
            callback?.onFailed(-20002, "登录态失效，请重新登录")
            return
        }

        val ticket = uri.getQueryParameter("tk")
        // getQueryParameters returns every value of a repeated token_types parameter, and the
        // whole list is sent.
        val types = uri.getQueryParameters("token_types")
        val cookie = "stoken=${account.tokenStr};mid=${account.mid}"
        val params = hashMapOf<String, Any?>().apply {
            put("ticket", ticket)
            put("token_types", types)
        }
        PorteReportUtils.reportFetchQRStatusStart()
        val loginService = HttpUtils.create(QRLoginApiService::class.java, PorteInfo.getLoginBaseUrl())
        // When the safe-call chain yields null, as it does when HttpUtils.create returns null, the
        // trailing elvis fails the callback with -20018.
        loginService?.scanQRLogin(sign = RequestUtils.createSign(params), cookie = cookie, requestBody = RequestUtils.createBody(params))
            ?.dispatchDefault()
            ?.simpleSubscribe({ result ->
                when {
                    result.isSuccess() -> {
                        // A success that carries no data only logs a warning, and neither callback
                        // method is invoked.
                        val data = result.data ?: run {
                            PorteLogUtils.reportWarning("scanQRLogin response data null!")
                            return@simpleSubscribe
                        }
                        // The callback runs before scannedAppInfo is updated, so code inside
                        // onSuccess still sees the previous scan's entity.
                        callback?.onSuccess(passportQRUrl, data)
                        //通用二维码登录成功缓存
                        scannedAppInfo = data
                        PorteReportUtils.reportFetchQRStatusFinish(1, data.clientType)
                        return@simpleSubscribe
                    }
                    result.isTokenInvalid() -> {
                        // A custom logoutHandler takes the place of the default
                        // LoginManager.logout; in both cases the callback then fails.
                        if (PorteCustomUIHelper.logoutHandler != null) {
                            PorteCustomUIHelper.logoutHandler?.invoke(LogoutType.TOKEN, PorteAccountManager.getLoggedAccount())
                        } else {
                            LoginManager.logout(LogoutType.TOKEN, PorteAccountManager.getLoggedAccount(), null)
                        }
                        PorteReportUtils.reportFetchQRStatusFinish(2, result.data?.clientType)
                        callback?.onFailed(result.retCode ?: -100, result.message
                            ?: "登录态失效，请重新登录")
                    }
                    else -> {
                        PorteReportUtils.reportFetchQRStatusFinish(2, result.data?.clientType)
                        callback?.onFailed(result.retCode ?: -20010, result.message
                            ?: "网络异常，请检查网络环境后再试")
                    }
                }
            }, { _ ->
                callback?.onFailed(-20010, "网络异常，请检查网络环境后再试")
            }) ?: callback?.onFailed(-20018, "")
    }

    /**
     * Swaps a V1 in-game code for a passport QR URL through the panda scan endpoint and reports
     * the result through the two lambdas.
     */
    private fun pandaQRScan(url: String, successAction: (passportQRUrl: String) -> Unit, failedAction: (retCode: Int, message: String) -> Unit) {
        val uri = Uri.parse(url)
        val panda_url = pandaHost
        if (uri == null || panda_url.isNullOrEmpty()) {
            failedAction(-20003, "")
            return
        }

        val appId = uri.getQueryParameter("app_id")
        val ticket = uri.getQueryParameter("ticket")
        val index = panda_url.lastIndexOf("combo/panda/qrcode/scan")
        if (index < 0) return failedAction(-20003, "")
        val basicUrl = panda_url.substring(0, index)
        val params = hashMapOf<String, Any?>().apply {
            // A non-numeric app_id is sent as null rather than failing the call.
            put("app_id", appId?.toIntOrNull())
            put("ticket", ticket)
            put("device", PorteInfo.getDeviceID())
            // ts is in whole seconds since the epoch.
            put("ts", System.currentTimeMillis() / 1000)
            put("passport_app_id", PorteInfo.getAppId())
        }
        val loginService = HttpUtils.create(QRLoginApiService::class.java, basicUrl)
        loginService?.pandaQRScan(requestBody = RequestUtils.createBody(params))
            ?.dispatchDefault()
            ?.simpleSubscribe({ result ->
                if (result.isSuccess()) {
                    val data = result.data
                    // When data or passportQRUrl is missing, an empty string is passed on and
                    // passportQRScan still runs with it.
                    val passportQRUrl = data?.passportQRUrl.orEmpty()
                    successAction.invoke(passportQRUrl)
                } else {
                    failedAction.invoke(result.retCode ?: -20010, result.message ?: "网络异常，请检查网络环境后再试")
                }
            }, { _ ->
                failedAction.invoke(-20010, "网络异常，请检查网络环境后再试")
            }) ?: failedAction.invoke(-20018, "")
    }

    /**
     * confirm qr login
     */
    internal fun confirmQRLogin(activity: Activity, url: String, extParam: String?, callback: IQRLoginCallback?) {
        // Preconditions are checked in this order: context, then logged account, then service
        // creation.
        PorteInfo.applicationContext ?: run {
            callback?.onFailed(-20001, "")
            return
        }

        val account = PorteAccountManager.getLoggedAccount() ?: run {
            callback?.onFailed(-20002, "登录态失效，请重新登录")
            return
        }

        // If the service cannot be created, the callback fails with -20018; a null URI returns
        // without calling back.
        val loginService = HttpUtils.create(QRLoginApiService::class.java, PorteInfo.getLoginBaseUrl()) ?: run {
            callback?.onFailed(-20018, "")
            return
        }
        val uri = Uri.parse(url) ?: return
        val ticket = uri.getQueryParameter("tk")
        val types = uri.getQueryParameters("token_types")
        val cookie = "stoken=${account.tokenStr};mid=${account.mid}"

        val params = hashMapOf<String, Any?>().apply {
            put("ticket", ticket)
            put("token_types", types)
            put("ext", extParam)
        }
        // clientType comes from the cached scan, so the confirm should follow a successful
        // fetchQRStatus; without one, null is reported.
        PorteReportUtils.reportConfirmQRLoginStart(scannedAppInfo?.clientType)
        // progressSubscribe hands over the raw response, so body() may be null; every branch uses
        // safe calls, and the last one falls back to the HTTP status code.
        loginService.confirmQRLogin(sign = RequestUtils.createSign(params), cookie = cookie, requestBody = RequestUtils.createBody(params))
            .dispatchDefault()
            .progressSubscribe(RequestStage.LOGIN.value, { result ->
                when {
                    result.body()?.isSuccess() == true -> {
                        callback?.onSuccess()
                        PorteReportUtils.reportConfirmQRLoginFinish(1, scannedAppInfo?.clientType)
                    }
                    // processRisk is consulted only once success is ruled out. When it returns
                    // true it owns the outcome, and the later branches, token-invalid included,
                    // are skipped. Its lambdas report success, a given failure, or -1.
                    LoginManager.processRisk(activity, LoginType.QR_LOGIN.type, "", result,
                            { _ -> callback?.onSuccess() },
                            { retCode, message -> callback?.onFailed(retCode, message) },
                            { _ -> callback?.onFailed(-1, "") }) -> {
                        // risk verification is handled by processRisk
                    }
                    result.body()?.isTokenInvalid() == true -> {
                        if (PorteCustomUIHelper.logoutHandler != null) {
                            PorteCustomUIHelper.logoutHandler?.invoke(LogoutType.TOKEN, PorteAccountManager.getLoggedAccount())
                        } else {
                            LoginManager.logout(LogoutType.TOKEN, PorteAccountManager.getLoggedAccount(), null)
                        }
                        PorteReportUtils.reportConfirmQRLoginFinish(2, scannedAppInfo?.clientType)
                        callback?.onFailed(result.body()?.retCode ?: -100, result.body()?.message
                            ?: "登录态失效，请重新登录")
                    }
                    else -> {
                        PorteReportUtils.reportConfirmQRLoginFinish(2, scannedAppInfo?.clientType)
                        // e.g. an HTTP 500 with no body reports retCode 500 together with the
                        // network-error message.
                        callback?.onFailed(result.body()?.retCode ?: result.code(), result.body()?.message
                            ?: "网络异常，请检查网络环境后再试")
                    }
                }
            }, { _ ->
                callback?.onFailed(-20010, "网络异常，请检查网络环境后再试")
            })
    }

    /**
     * cancel qr login
     */
    internal fun cancelQRLogin(url: String) {
        // Cancel gives no callback: every failed precondition returns silently.
        PorteInfo.applicationContext ?: return
        val account = PorteAccountManager.getLoggedAccount() ?: return

        val loginService = HttpUtils.create(QRLoginApiService::class.java, PorteInfo.getLoginBaseUrl()) ?: return
        val uri = Uri.parse(url) ?: return
        val ticket = uri.getQueryParameter("tk")
        val types = uri.getQueryParameters("token_types")
        val cookie = "stoken=${account.tokenStr};mid=${account.mid}"
        val params = hashMapOf<String, Any?>().apply {
            put("ticket", ticket)
            put("token_types", types)
        }
        // Only a token-invalid reply has any effect, and it triggers logout; other replies and
        // errors are ignored.
        loginService.cancelQRLogin(sign = RequestUtils.createSign(params), cookie = cookie, requestBody = RequestUtils.createBody(params))
            .dispatchDefault()
            .simpleSubscribe({ result ->
                if (result.isTokenInvalid()) {
                    if (PorteCustomUIHelper.logoutHandler != null) {
                        PorteCustomUIHelper.logoutHandler?.invoke(LogoutType.TOKEN, PorteAccountManager.getLoggedAccount())
                    } else {
                        LoginManager.logout(LogoutType.TOKEN, PorteAccountManager.getLoggedAccount(), null)
                    }
                }
            }, { })
    }
}
