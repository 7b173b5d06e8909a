package com.landaren.oaidkit

import android.app.Application
import android.content.Context
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ComboProdConfig
import com.landaren.combo.font.DownloadHelper
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.landaren.combo.trace.H5LogProxy
import com.landaren.oaidkit.beans.CertResult
import com.torvinor.module.platform.trace.MDKTracker
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.base.getMd5
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The box config's OAID switches: oaid_enable (default on), oaid_expire_time (JSON, the wait per
 * manufacturer), oaid_multi_process and oaid_directly_call for the OAID service.
 */
internal object OAIDRemoteConfig {
    var multiProcess: Boolean? = null
    var directlyCall: Boolean? = null
}

/** Starts the certificate fetch once the box config is ready; without it, inits with the certificate kept. */
internal class InitConfigReadyCallback(private val context: Application) : ComboProdConfig.IConfigReadyCallback {
    override fun whenReady(config: Map<String, Any>) {
        if (!OAIDModule.enable || config["oaid_enable"]?.toString()?.toBoolean() == false) return
        config["oaid_expire_time"]?.let { OAIDModule.expireTime = OAIDModule.getOaidExpireTime(it.toString()) }
        OAIDRemoteConfig.multiProcess = config["oaid_multi_process"]?.toString()?.toBoolean()
        OAIDRemoteConfig.directlyCall = config["oaid_directly_call"]?.toString()?.toBoolean()
        MDKTracker.traceOAID(1, hashMapOf())
        OAIDModule.fetchCert(context)
    }

    override fun whenFail(config: Map<String, Any>) {
        if (!OAIDModule.enable) return
        OAIDModule.initOAID(context, OAIDRemoteConfig.multiProcess, OAIDRemoteConfig.directlyCall)
    }
}

internal object FetchCertClientConfig : (OkHttpClient.Builder) -> Any? {
    override fun invoke(builder: OkHttpClient.Builder): Any? =
        builder.connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
}

/** The certificate is issued for the app's package. */
internal class FetchCertRequestConfig(private val context: Context) : (OkHttpRequestBuilder) -> Any? {
    override fun invoke(builder: OkHttpRequestBuilder): Any? = builder.query("package_name", context.packageName)
}

/**
 * The fetch's answer: a certificate other than the one kept is downloaded (DownloadCertCallback
 * then inits); the one kept inits at once. A failed fetch is tried once more, then inits with what
 * is kept.
 */
internal class FetchCertCallback(private val context: Context, private val isRetry: Boolean) : ComboResponseCallback<CertResult>() {
    override fun onSuccess(result: CertResult?) {
        MDKTracker.traceOAID(2, hashMapOf(OAIDModule.RESULT_KEY to "success"))
        if (result == null || result.url.isEmpty()) {
            onFailure(-1, IllegalStateException("no certificate in the answer"))
            return
        }
        val cert = File(context.filesDir, "oaid/${OAIDModule.CERT_NAME}")
        if (cert.exists() && cert.getMd5() == result.md5) {
            OAIDModule.initOAID(context, OAIDRemoteConfig.multiProcess, OAIDRemoteConfig.directlyCall)
        } else {
            OAIDModule.downloadCert(context, result)
        }
    }

    override fun onFailure(errCode: Int, t: Throwable) {
        MDKTracker.traceOAID(2, hashMapOf(OAIDModule.RESULT_KEY to "fail", OAIDModule.FAIL_REASON to "$errCode ${t.message}"))
        if (!isRetry) {
            OAIDModule.fetchCert(context, true)
            return
        }
        H5LogProxy.alarm(errCode, "oaid_fetch_cert_failed", mapOf("module" to "oaid", "msg" to t.message))
        OAIDModule.initOAID(context, OAIDRemoteConfig.multiProcess, OAIDRemoteConfig.directlyCall)
    }
}

/** The certificate download's end: either way the OAID service starts, with the certificate kept. */
internal object DownloadCertCallback : DownloadHelper.DownloadCallback {
    override fun onSuccess(path: String) {
        H5LogProxy.recordEvent(mapOf("module" to "oaid", "event" to "download_cert_success"))
        OAIDModule.initOAID(ComboApplication.getContext(), OAIDRemoteConfig.multiProcess, OAIDRemoteConfig.directlyCall)
    }

    override fun onFailure(msg: String) {
        H5LogProxy.alarm(-1, "oaid_download_cert_failed", mapOf("module" to "oaid", "msg" to msg))
        OAIDModule.initOAID(ComboApplication.getContext(), OAIDRemoteConfig.multiProcess, OAIDRemoteConfig.directlyCall)
    }
}
