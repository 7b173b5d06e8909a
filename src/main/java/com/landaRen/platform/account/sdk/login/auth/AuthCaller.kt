/*
 * Launches another app for authorization and finishes the login with the ticket it returns.
 * openMYSAuth checks the installed version of bbsPackageName, then starts a custom-scheme deep
 * link carrying the auth key, package name and signature, and returns 0 or a negative code.
 * isAuthConfirmed turns a result code into a yes or no. loginByAuthTicket posts the ticket through
 * LoginApiService and passes the reply to LoginManager. Each failure path also records a report.
 */
package com.landaren.platform.account.sdk.login.auth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.login.LoginApiService
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.network.HttpUtils
import com.landaren.platform.account.sdk.network.RequestStage
import com.landaren.platform.account.sdk.network.RequestUtils
import com.landaren.platform.account.sdk.network.dispatchDefault
import com.landaren.platform.account.sdk.network.progressSubscribe
import com.landaren.platform.account.sdk.report.PorteReportUtils
import com.landaren.platform.account.sdk.utils.PorteH5logUtils
import com.landaren.platform.account.sdk.utils.PorteLogUtils

internal object AuthCaller {
    // 打开米游社授权
    fun openMYSAuth(
        context: Context,
        authKey: String,
        packageName: String,
        appSign: String,
        bbsPackageName: String,
        bbsSupportMinVersion: String
    ): Int {
        PorteH5logUtils.report(
            "mys_auth",
            "open_mys",
            hashMapOf(
                "auth_key" to authKey,
                "package_name" to packageName,
                "appSign" to appSign,
                "bbs_support_ver" to bbsSupportMinVersion
            )
        )

        // Counts as supported whenever the package is installed and reports a non-empty version
        // name that is not below bbsSupportMinVersion.
        if (!isAuthLoginSupport(context, bbsPackageName) ||
            !isVersionAtLeast(getMYSVersion(context, bbsPackageName), bbsSupportMinVersion)
        ) {
            PorteReportUtils.reportCallAuth(2)
            PorteH5logUtils.report(
                "mys_auth",
                "open_mys",
                hashMapOf("msg" to "mys version not support")
            )
            // This return and the missing-activity case below both give -20071 and report call
            // result 2.
            return -20071
        }

        val url = "mihoyobbs://auth?auth_key=$authKey" +
                "&pkg_name=$packageName" +
                "&app_sign=$appSign"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        // ActivityNotFoundException is a subclass of Exception, so it is caught first and yields
        // -20071 with alarm code -1. Any other launch error yields -20072 with code -2.
        try {
            context.startActivity(intent)
        } catch (e1: ActivityNotFoundException) {
            PorteLogUtils.reportWarning(e1.message)
            PorteReportUtils.reportCallAuth(2)
            PorteH5logUtils.alarm(
                "mys_auth",
                "open_mys",
                -1,
                e1.message.toString(),
                hashMapOf("code" to -1)
            )
            return -20071
        } catch (e2: Exception) {
            PorteLogUtils.reportWarning(e2.message)
            PorteReportUtils.reportCallAuth(2)
            PorteH5logUtils.alarm(
                "mys_auth",
                "open_mys",
                -1,
                e2.message.toString(),
                hashMapOf("code" to -2)
            )
            return -20072
        }
        // This line is reached only when startActivity returned; whether the user grants access is
        // not known here.
        PorteReportUtils.reportCallAuth(1)
        return 0
    }

    // 处理授权登录回调
    fun isAuthConfirmed(resultCode: String?): Boolean {
        // Only the exact string "0" confirms; null or any other value, such as "-1", reports
        // result 2 and returns false.
        if (resultCode != "0") {
            PorteReportUtils.reportAuthLoginResult(2)
            return false
        }
        return true
    }

    // 通过授权票据完成登录
    fun loginByAuthTicket(activity: Activity, ticket: String?, nickName: String?, callback: ILoginCallback?) {
        PorteH5logUtils.report(
            "mys_auth",
            "login_by_auth_ticket_invoke"
        )
        // A missing application context fails with -20001 before the ticket is checked; a null or
        // empty ticket then fails with -20003.
        if (PorteInfo.applicationContext == null) {
            callback?.onFailed(-20001, "")
            return
        }
        if (ticket.isNullOrEmpty()) {
            PorteLogUtils.reportWarning("internal error in login_by_auth_ticket, ticket empty")
            callback?.onFailed(-20003, "")
            return
        }

        // If the service cannot be created, the callback fails with -20018.
        val service = HttpUtils.create(LoginApiService::class.java, PorteInfo.loginBaseUrl) ?: run {
            callback?.onFailed(-20018, "")
            return
        }
        // The isNullOrEmpty check smart-casts ticket to String here, and sign and body are both
        // built from this one-entry map.
        val parameterMap = hashMapOf("ticket" to ticket)
        service.loginByAuthTicket(
            sign = RequestUtils.createSign(parameterMap),
            body = RequestUtils.createBody(parameterMap)
        )
            .dispatchDefault()
            .progressSubscribe(
                RequestStage.LOGIN.value,
                { httpResponse ->
                    val response = httpResponse.body()

                    // 登录成功
                    if (response != null && response.isSuccess()) {
                        LoginManager.afterLogin(
                            activity = activity,
                            loginType = LoginType.MYS_AUTH,
                            entity = response.data,
                            callback = callback,
                            nickName = nickName
                        )
                        return@progressSubscribe
                    }

                    // 触发风控
                    if (LoginManager.processRisk(
                            activity = activity,
                            loginType = LoginType.MYS_AUTH.type,
                            loginName = "",
                            response = httpResponse,
                            passedAction = riskRetry(activity, callback, nickName),
                            failedAction = riskVerify(callback),
                            cancelAction = riskFailed(callback)
                        )
                    ) {
                        return@progressSubscribe
                    }

                    // The code falls back to the HTTP status when the body or its retCode is null;
                    // for example, a 502 with no body gives onFailed(502, default network
                    // message).
                    PorteReportUtils.reportAuthLoginResult(2)
                    callback?.onFailed(
                        response?.retCode ?: httpResponse.code(),
                        response?.message ?: "网络异常，请检查网络环境后再试"
                    )
                },
                loginByAuthTicketFailure(callback)
            )
    }

    private fun isAuthLoginSupport(context: Context, bbsPackageName: String): Boolean {
        // 检测米游社是否支持authLogin能力
        val mysVer: String? = getMYSVersion(context, bbsPackageName)
        // This returns false when the package is missing, since getMYSVersion then returns an
        // empty string, and also when versionName is null.
        return !mysVer.isNullOrEmpty()
    }

    private fun isVersionAtLeast(version: String?, minVersion: String): Boolean {
        // A blank minimum always passes. Otherwise each segment keeps only its leading digits, and
        // missing segments count as 0. For example, "2.10.1-beta" against "2.9" gives [2,10,1] vs
        // [2,9], which differ at index 1 where 10 > 9, so the result is true. "2.9" against
        // "2.9.0" stays equal to the end and also returns true.
        if (minVersion.isBlank()) return true
        val cur = version.orEmpty().split(".").map { it.trim().takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val min = minVersion.split(".").map { it.trim().takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(cur.size, min.size)) {
            val c = cur.getOrElse(i) { 0 }
            val m = min.getOrElse(i) { 0 }
            if (c != m) return c > m
        }
        return true
    }

    private fun getMYSVersion(context: Context, bbsPackageName: String): String? {
        return try {
            // A lookup failure, such as an unknown package, logs a warning and returns an empty
            // string rather than throwing.
            context.packageManager.getPackageInfo(bbsPackageName, 0).versionName
        } catch (e: Exception) {
            PorteLogUtils.reportWarning(e.message)
            ""
        }
    }
}
