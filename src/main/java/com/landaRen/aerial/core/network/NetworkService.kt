package com.landaren.aerial.core.network

import com.landaren.aerial.core.SDKParam
import com.landaren.aerial.core.utils.Environment
import com.landaren.aerial.core.utils.GsonUtil
import com.landaRen.support.http.OkhttpHelper
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import java.net.URI

/**
 * The aerial servers: the upload config (Retrofit, at the environment's config base url) and the
 * setting that points every aerial url at another host (system property combo.server, as the
 * combo configuration does).
 */
internal object NetworkService {
    interface ILoadConfigCallback {
        fun onSuccess(response: BaseResponse<UploadConfig>, ext: MutableMap<String, String>?)

        fun onFailure(msg: String, ext: MutableMap<String, String>? = null)
    }

    internal interface ConfigApi {
        @GET("adsdk/config")
        fun loadConfig(@Query("app_id") appId: String): Call<BaseResponse<UploadConfig>>
    }

    /** Receives the config fetch's log entries. */
    var h5LogReporter: ((Map<String, String>) -> Unit)? = null

    var environment: Environment = Environment.CnProd

    private fun api(): ConfigApi =
        Retrofit.Builder()
            .baseUrl(resolve(environment.configBaseUrl))
            .client(OkhttpHelper.client())
            .addConverterFactory(GsonConverterFactory.create(GsonUtil.gson))
            .build()
            .create(ConfigApi::class.java)

    /** The url with its scheme and host replaced by the combo.server setting, when it is set. */
    fun resolve(url: String): String {
        val server = System.getProperty("combo.server")
        if (server.isNullOrEmpty()) return url
        val authority = URI.create(url).rawAuthority
        return server.trimEnd('/') + url.substring(url.indexOf(authority) + authority.length)
    }

    /** Two retries after the first attempt. */
    fun loadConfig(param: SDKParam, cb: ILoadConfigCallback) {
        loadConfig(2, param, cb)
    }

    fun loadConfig(retryCnt: Int, param: SDKParam, cb: ILoadConfigCallback?) {
        api().loadConfig(param.appId).enqueue(LoadConfigCallback(retryCnt, cb, param))
    }
}
