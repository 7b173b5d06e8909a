/*
 * Talks to the account server's douyin endpoints through a Retrofit service that is built anew on
 * each call against PorteInfo.loginBaseUrl. preLogin gets a phone token from DouYinAuthSdk, posts
 * it to prelogin and hands the answer to PreLoginByDouYinFlashHandler. login posts a token under
 * the LOGIN progress stage and passes the whole HTTP response to DouYinFlashLoginHandler.
 * getGameCodeByDouYinCloud trades a cloud code for a game code. Each request builds a sign header
 * with RequestUtils.createSign and a JSON body with createBody, both from the same parameter map.
 * The flashRisk* lambdas and DouYinLoginReport cover the risk check after a login and the log
 * events.
 */
package com.landaren.platform.account.sdk.login.douyin

import android.app.Activity
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.entity.GetGameCodeByDouyinEntity
import com.landaren.platform.account.sdk.entity.LoginEntity
import com.landaren.platform.account.sdk.entity.PreLoginDouYinEntity
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.network.HttpUtils
import com.landaren.platform.account.sdk.network.RequestStage
import com.landaren.platform.account.sdk.network.RequestUtils
import com.landaren.platform.account.sdk.network.dispatchDefault
import com.landaren.platform.account.sdk.network.progressSubscribe
import com.landaren.platform.account.sdk.network.simpleSubscribe
import com.landaren.platform.account.sdk.utils.PorteH5logUtils
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import vendor.douyin.DouYinAuthSdk

/**
 * Only loginByDouYinFlash wraps its answer in Response, so its handler also sees the HTTP status
 * and headers; the other two calls get just the parsed body.
 */
interface DouYinLoginApiService {
    @POST("porte/douyin/prelogin")
    fun preLoginByDouYinFlash(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<PreLoginDouYinEntity>>

    @POST("porte/douyin/login")
    fun loginByDouYinFlash(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<LoginEntity>>>

    @POST("porte/douyin/cloud/game_code")
    fun getGameCodeByDouYinCloud(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<GetGameCodeByDouyinEntity>>
}

/**
 * DouYin login: the DouYin app hands a token for the phone it knows (preLogin shows its masked
 * number), the token logs in; in the DouYin cloud the cloud's code is turned into a game code.
 */
object PorteDouYinLoginManager {
    interface GetGameCodeCallback {
        fun onSuccess(gameCode: String, openId: String, douyinOpenId: String)

        fun onFailed(code: Int, msg: String)
    }

    interface PreLoginCallback {
        fun onSuccess(token: String?, mobile: String)

        fun onFailed(code: Int, msg: String)
    }

    /**
     * This is the message for every transport failure of preLogin and getGameCodeByDouYinCloud, in
     * place of the exception's own text. login passes the exception's text instead.
     */
    private const val NETWORK_ERROR = "网络异常，请检查网络环境后再试"

    /**
     * Returns null when HttpUtils cannot build the service, and each entry point checks for that.
     */
    private fun service() = HttpUtils.create(DouYinLoginApiService::class.java, PorteInfo.loginBaseUrl)

    fun preLogin(callback: PreLoginCallback) {
        // Without an application context the call fails with -20001 before DouYinAuthSdk is
        // touched.
        if (PorteInfo.applicationContext == null) return callback.onFailed(-20001, "")
        DouYinAuthSdk.getPhoneToken { code, token ->
            val service = service()
            // The service is built only once the SDK answers. A missing token and a missing
            // service both count as a failed phone fetch, and both report the SDK's own code.
            if (token == null || service == null) {
                DouYinLoginReport.reportGetPhoneFailed()
                return@getPhoneToken callback.onFailed(code, "douyin phone unavailable")
            }
            // The token is both signed and sent: the sign hashes app_id=<appId>&token=<token>, and
            // the body is {"token": token}.
            val params = hashMapOf("token" to token)
            // On a transport error only the status, or -20010 when there is none, goes out with
            // NETWORK_ERROR. The token is also handed to the success handler.
            service.preLoginByDouYinFlash(RequestUtils.createSign(params), RequestUtils.createBody(params))
                .dispatchDefault()
                .simpleSubscribe(PreLoginByDouYinFlashHandler(callback, token), { callback.onFailed(it.code ?: -20010, NETWORK_ERROR) })
        }
    }

    fun login(activity: Activity, token: String, callback: ILoginCallback?) {
        // Because callback is nullable, the elvis chain ends in Unit when the service and the
        // callback are both missing. -20018 is the code for a service that could not be built.
        val service = service() ?: return callback?.onFailed(-20018, "") ?: Unit
        val params = hashMapOf("token" to token)
        service.loginByDouYinFlash(RequestUtils.createSign(params), RequestUtils.createBody(params))
            .dispatchDefault()
            .progressSubscribe(RequestStage.LOGIN.value, DouYinFlashLoginHandler(activity, callback), {
                // The failure is logged before the caller hears of it, and a missing status falls
                // back to -20000.
                DouYinLoginReport.reportPhoneLoginFailed()
                callback?.onFailed(it.code ?: -20000, it.message ?: "")
            })
    }

    fun getGameCodeByDouYinCloud(cloudCode: String, callback: GetGameCodeCallback) {
        val service = service() ?: return callback.onFailed(-20018, "")
        val params = hashMapOf("code" to cloudCode)
        service.getGameCodeByDouYinCloud(RequestUtils.createSign(params), RequestUtils.createBody(params))
            .dispatchDefault()
            .simpleSubscribe(GetGameCodeByDouYinCloudHandler(callback), { callback.onFailed(it.code ?: -20010, NETWORK_ERROR) })
    }
}

/**
 * Each call sends the category "douyin" with one event name through PorteH5logUtils.report.
 */
object DouYinLoginReport {
    fun reportPhoneLoginFailed() = PorteH5logUtils.report("douyin", "phone_login_failed")

    fun reportGetPhoneSuccess() = PorteH5logUtils.report("douyin", "get_phone_success")

    fun reportGetPhoneFailed() = PorteH5logUtils.report("douyin", "get_phone_failed")
}

/**
 * After a passed risk check, the login entity goes through LoginManager.afterLogin as a
 * DOUYIN_LOGIN with no nick name.
 */
internal fun flashRiskRetry(activity: Activity, callback: ILoginCallback?): (LoginEntity) -> Unit = {
    LoginManager.afterLogin(activity, LoginType.DOUYIN_LOGIN, it, callback)
}

/**
 * A verify error is logged as a failed phone login, which flashRiskFailed does not do.
 */
internal fun flashRiskVerify(callback: ILoginCallback?): (Int, String) -> Unit = { code, msg ->
    DouYinLoginReport.reportPhoneLoginFailed()
    callback?.onFailed(code, msg)
}

/**
 * Cancelling the risk check is passed on without any report.
 */
internal fun flashRiskFailed(callback: ILoginCallback?): (Int) -> Unit = { code -> callback?.onCancel(code) }
