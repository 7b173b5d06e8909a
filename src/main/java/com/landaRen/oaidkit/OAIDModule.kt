/*
 * Obtains and reports the device OAID for the SDK as a process-wide singleton. init registers a
 * callback that runs once config is ready; fetchCert requests certificate data, downloadCert
 * stores the certificate under filesDir/oaid, and initOAID reads that file and hands its text to
 * OAIDInitializer with a listener that forwards each init event to MDKTracker and H5LogProxy. The
 * fields env and expireTime are shared state, read when building those reports and when scheduling
 * the later validity check. A certificate has to be on disk before initOAID runs, or the
 * initializer is given null certificate content.
 */
package com.landaren.oaidkit

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.trace.MDKTracker
import com.torvinor.support.base.BaseInfo
import com.torvinor.support.base.getMd5
import com.torvinor.support.base.utils.DeviceUtils
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.font.DownloadHelper
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IComboOAIDModuleInternal
import com.landaren.combo.trace.H5LogProxy
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.oaidkit.beans.CertResult
import com.landaren.platform.oaidkit.OAIDInitEvent
import com.landaren.platform.oaidkit.OAIDInitializer
import com.landaren.platform.oaidkit.interf.IOAIDInitListener
import com.landaren.platform.utilities.XDeviceUtils
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 ##简述:OAIDModule 主要用于处理OAID的下载，拉取。具体流程为，在SDK初始化后 进行拉取配置 {@link OAIDModule#init}
 */
object OAIDModule : IComboOAIDModuleInternal {
    @JvmField
    var m__m: RuntimeDirector? = null

    @JvmField
    var env = 2
    @JvmField
    var enable = true
    /**
     * The file name under filesDir/oaid is used by both downloadCert and initOAID, so the download
     * target and the read path always match.
     */
    const val CERT_NAME = "combo-oaid.cert.pem"

    /**
     * Keys for the maps passed to MDKTracker.traceOAID; TRACE_ID ties every event of one initOAID
     * call together.
     */
    const val TRACE_ID = "trace_id"
    const val OAID_VERSION = "oaid_version"
    const val RESULT_KEY = "result"
    const val FAIL_REASON = "fail_reason"

    /**
     * 设置OAID开启或关闭的标志
     * @param enable 是否开启OAID 默认开启
     */
    override fun setEnable(enable: Boolean) {
        // If the RuntimeDirector in m__m reports index 0 as redirected, the call goes to
        // invocationDispatch and the body is skipped. Every method here, and the delayed check in
        // initOAID, repeats this pattern with its own index from 0 to 13.
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, enable)
            return
        }

        // Only stored here; no method in this object reads it back.
        this.enable = enable
    }

    override fun setEnvironment(env: Int) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
            runtimeDirector.invocationDispatch(7, this, env)
            return
        }

        this.env = env
    }

    override fun setLanguage(lang: String) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
            runtimeDirector.invocationDispatch(8, this, lang)
            return
        }

        //Currently not Supported
    }

    override fun getValidOAID(): String {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(9)) {
            return runtimeDirector.invocationDispatch(9, this, *ArrayHelper.EMPTY) as String
        }

        // Returns an empty string in any of three cases: the SDK base info is not initialised, the
        // current config is overseas, or oaidInvalidCheck gives a negative code. Otherwise the raw
        // OAID is returned unchanged.
        if (!BaseInfo.getInstance().isInit) return ""
        if (ConfigCenter.currentConfig().isOversea()) return ""

        val oaid = OAIDInitializer.getOAID()
        val oaidCode = OAIDInitializer.oaidInvalidCheck(oaid)
        if (oaidCode < 0) return ""

        return oaid;
    }

    /**
     * Defaults to 6000 ms. It is passed to OAIDInitializer.initOAID, added to each report, and
     * used with 1000 ms added (7000 ms by default) as the delay before the validity check.
     */
    @JvmField
    var expireTime = 3000L * 2

    override fun getOaidExpireTime(): Long {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(10)) {
            return runtimeDirector.invocationDispatch(10, this, *ArrayHelper.EMPTY) as Long
        }

        // Returns the field as it stands; the string-parsing overload below computes a value but
        // does not store it here.
        return expireTime
    }

    override fun getRawOaid(): String {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(11)) {
            return runtimeDirector.invocationDispatch(11, this, *ArrayHelper.EMPTY) as String
        }

        return OAIDInitializer.getOAID()
    }

    override fun setOAID(oaid: String) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(12)) {
            runtimeDirector.invocationDispatch(12, this, oaid)
            return
        }

        OAIDInitializer.setOAID(oaid)
    }

    /**
     * OAIDModule 的初始化方法，用于OAID的下载，拉取
     * @param context 用于获取本地文件和联网权限的以及初始化OAID的Application
     */
    override fun init(context: Application) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, context)
            return
        }

        if (SDKInfo.isCloudSubChannel()) return

        ConfigCenter.prodConfig().registerConfigReadyCallback(InitConfigReadyCallback(context))
    }

    /**
     * Looks up the lowercased device manufacturer as a key in a JSON object. For example, the text
     * {"xiaomi":5000} on a device reporting "Xiaomi" yields 5000. If the key is missing, or the
     * text fails to parse, the result is 6000. A key whose value is not numeric yields 0 from
     * optLong.
     */
    internal fun getOaidExpireTime(oaidExpireTimeListStr: String): Long {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            return runtimeDirector.invocationDispatch(2, this, oaidExpireTimeListStr) as Long
        }

        val mft = DeviceUtils.getDeviceManufacturer().lowercase(Locale.ROOT)
        try {
            val obj = JSONObject(oaidExpireTimeListStr)
            if (obj.has(mft)) {
                return obj.optLong(mft)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 6000L
    }

    /**
     * 请求SDK拉取OAID证书
     * @param context 用于联网的Application 和存储证书的文件夹
     * @param isRetry 是否是重试
     *
     * @see requestUrl URL接口定义位置
     * @see withRequestConfig 请求参数设置位置
     *
     */
    internal fun fetchCert(context: Context, isRetry: Boolean = false) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(3, this, context, isRetry)
            return
        }

        // The configured "fetchOaidCert" URL template is filled with the game biz through
        // safeFormat. The response is handled asynchronously by FetchCertCallback, which receives
        // the isRetry flag.
        ComboNetClient.default_()
                .requestUrl(StringUtils.safeFormat(ConfigCenter.currentConfig().url("fetchOaidCert"), SDKInfo.gameBiz()))
                .withClientConfig(FetchCertClientConfig)
                .withRequestConfig(FetchCertRequestConfig(context))
                .enqueue(FetchCertCallback(context, isRetry))
    }

    /**
     * 下载Cert证书
     * @param context 存储证书的文件夹
     * @param result  Cert 证书数据，其中包括下载链接以及MD5
     */
    internal fun downloadCert(context: Context, result: CertResult) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, this, context, result)
            return
        }

        // Despite its name, this is the path of the certificate file itself, not a directory.
        val destFolder = File(context.filesDir, "oaid/$CERT_NAME")

        // Skips the download when the file on disk already has the expected MD5, so repeated calls
        // with the same CertResult do not download again.
        if (destFolder.exists() && destFolder.getMd5() == result.md5) return

        H5LogProxy.recordEvent(mapOf(
            "event" to "start_download_cert",
            "md5" to result.md5
        ))

        // The download goes straight to the path initOAID reads, and the expected MD5 is passed
        // along to the helper.
        DownloadHelper.instance.start(
            result.url,
            destFolder.path,
            result.md5,
            DownloadCertCallback
        )
    }

    /**
     * 请求 msa sdk 初始化OAID。
     * @param context 用于初始化OAID的Application
     */
    internal fun initOAID(context: Context, multiProcess: Boolean?, directlyCall: Boolean?) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            runtimeDirector.invocationDispatch(5, this, context, multiProcess, directlyCall)
            return
        }

        val certPath = File(context.filesDir, "oaid/$CERT_NAME")
        var md5 = ""
        val oaidVersion = getOAIDVersion(context)
        // A new UUID is created on each call, so the trace events of separate initialisations can
        // be told apart.
        val traceId = UUID.randomUUID().toString()
        // Captured by the listener and updated only by ON_GET_VERSION, so any report sent before
        // that event carries an empty string.
        var msaVersion = ""
        val iOAIDInitListener = object : IOAIDInitListener {
            override fun onEvent(event: OAIDInitEvent, result: String, msg: String) {
                ComboLog.d("${event.name}, result: $result, message: $msg")
                when (event) {
                    OAIDInitEvent.ON_INIT -> MDKTracker.traceOAID(
                        5,
                        hashMapOf(OAID_VERSION to oaidVersion, TRACE_ID to traceId)
                    )
                    OAIDInitEvent.INIT_RESULT -> {
                        // The fail reason is added only when result equals "fail"; any other
                        // result is reported without a message.
                        val reportMap = hashMapOf(OAID_VERSION to oaidVersion, RESULT_KEY to result, TRACE_ID to traceId)
                        if (result == "fail") reportMap[FAIL_REASON] = msg
                        MDKTracker.traceOAID(6, reportMap)

                        H5LogProxy.recordEvent(mapOf(
                            "module" to "oaid",
                            "event_name" to "oaid_init",
                            "msa_version" to msaVersion,
                            "env" to env,
                            "msg" to msg,
                            "md5" to md5,
                            "expire_time" to expireTime
                        ))
                    }
                    OAIDInitEvent.ON_GET_OAID -> MDKTracker.traceOAID(
                        9,
                        hashMapOf(OAID_VERSION to oaidVersion, TRACE_ID to traceId)
                    )
                    OAIDInitEvent.OAID_RESULT -> {
                        val reportMap = hashMapOf(RESULT_KEY to result, OAID_VERSION to oaidVersion, TRACE_ID to traceId)
                        if (result == "fail") reportMap[FAIL_REASON] = msg
                        MDKTracker.traceOAID(10, reportMap)

                        H5LogProxy.recordEvent(mapOf(
                            "module" to "oaid",
                            "event_name" to "oaid_result",
                            "msa_version" to msaVersion,
                            "msg" to msg,
                            "expire_time" to expireTime
                        ))
                    }
                    OAIDInitEvent.ON_GET_VERSION -> {
                        msaVersion = msg
                    }
                    OAIDInitEvent.OAID_CHANGE -> {
                        H5LogProxy.recordEvent(mapOf(
                            "module" to "oaid",
                            "event_name" to "oaid_change",
                            "msg" to msg,
                            "msa_version" to msaVersion,
                            "expire_time" to expireTime
                        ))
                    }
                    OAIDInitEvent.ON_UNCAUGHT_EXCEPTION -> {
                        H5LogProxy.recordEvent(mapOf(
                            "module" to "oaid",
                            "event_name" to "oaid_uncaught_exception",
                            "msg" to msg,
                            "expire_time" to expireTime
                        ))
                    }
                    OAIDInitEvent.SERVICE_CONNECTION_ERROR -> {
                        H5LogProxy.recordEvent(mapOf(
                            "module" to "oaid",
                            "event_name" to "oaid_service_connection_error",
                            "msg" to msg,
                            "expire_time" to expireTime
                        ))
                    }
                    else -> {}
                }
            }
        }
        // The certificate text is null when no file has been downloaded yet. md5 is set before the
        // initializer call, so listener events raised during that call already see it.
        var certContent:String? = null
        if (certPath.exists()) {
            md5 = certPath.getMd5()
            certContent = certPath.readText()
        }

        OAIDInitializer.initOAID(context, iOAIDInitListener, certContent, multiProcess, directlyCall, expireTime)

        // Runs on the main looper after expireTime + 1000 ms and raises an alarm if the OAID still
        // fails oaidInvalidCheck. The redirect for index 13 passes null as the receiver, along
        // with msaVersion as it stands when the delay ends.
        Handler(Looper.getMainLooper()).postDelayed({
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(13)) {
                runtimeDirector.invocationDispatch(13, null, msaVersion, context)
                return@postDelayed
            }

            val oaid = OAIDInitializer.getOAID()
            val oaidCode = OAIDInitializer.oaidInvalidCheck(oaid)
            if (oaidCode < 0) {
                H5LogProxy.alarm(-1, "oaid_invalid", mapOf(
                    "module" to "oaid",
                    "msg" to oaid,
                    "code" to oaidCode,
                    "msa_version" to msaVersion,
                    "mft_name" to XDeviceUtils.getDeviceManufacturer(),
                    "mft_os" to XDeviceUtils.getManufacturerOSVersion(context),
                    "expire_time" to expireTime,
                ))
            }
        }, this.expireTime + 1000)
    }

    /**
     * Reads the oaid_version entry from the application's manifest meta-data. A missing value, an
     * empty value, or any exception (including a null meta-data bundle) gives an empty string.
     */
    private fun getOAIDVersion(context: Context): String {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            return runtimeDirector.invocationDispatch(6, this, context) as String
        }

        try {
            val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

            val bundle = applicationInfo.metaData
            val v = bundle.getString(OAID_VERSION)
            if (!v.isNullOrEmpty()) {
                ComboLog.d("oaid version: $v")
                return v
            }
        } catch (e: Exception) {
            ComboLog.w(e)
        }
        return ""
    }
}
