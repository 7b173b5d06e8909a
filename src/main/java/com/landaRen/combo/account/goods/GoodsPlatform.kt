/*
 * Fetches the goods list over HTTP and hands the parsed answer to a subscriber on the main thread.
 * fetchGoods asks the goods server with the caller's id and type filters, and its
 * GoodsRemoteCallBack also carries needRequestCDNAfter and the filters. fetchGoodsFromCDN asks the
 * CDN with no filters and gives the filters to GoodsCdnCallBack instead. Both build their
 * Observable through request, which runs the blocking OkHttp call on the io scheduler and posts
 * results to the main looper.
 */
package com.landaren.combo.account.goods

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.landaRen.support.http.OkhttpHelper
import com.landaRen.support.utils.GsonUtils
import com.landaren.combo.account.goods.repository.RequestGoodsFromCdnSubscriber
import com.landaren.combo.account.goods.repository.RequestGoodsSubscriber
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.net.rxadapter.HttpException
import com.landaren.combo.net.rxadapter.RetryWithDelay
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.trace.MDKTracker
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import rx.Observable
import rx.schedulers.Schedulers

/**
 * The game's goods: from the goods server (url id "getGoods"), and when it cannot be reached from
 * the CDN's list (url id "getGoodsCdn"), filtered here by goods ids and types. Each request is
 * retried as RetryWithDelay decides before it fails.
 */
object GoodsPlatform {
    /**
     * observeOn posts every result through this handler, so subscribers run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    fun fetchGoods(currency: String, goodsIdList: String?, goodsTypeList: String?, needRequestCDNAfter: Boolean, callback: GoodsPlatformCallBack) {
        MDKTracker.traceGoodsPlatform(1, 0)
        request("getGoods", currency, goodsIdList, goodsTypeList)
            .subscribe(RequestGoodsSubscriber(GoodsRemoteCallBack(callback, needRequestCDNAfter, currency, goodsIdList, goodsTypeList)))
    }

    fun fetchGoodsFromCDN(currency: String, goodsIdList: String?, goodsTypeList: String?, callback: GoodsPlatformCallBack) {
        MDKTracker.traceGoodsPlatform(2, 0)
        // The filters are not sent to the CDN; the whole list comes back and the callback gets the
        // filters to apply.
        request("getGoodsCdn", currency, null, null)
            .subscribe(RequestGoodsFromCdnSubscriber(GoodsCdnCallBack(goodsIdList, goodsTypeList, callback)))
    }

    /**
     * Nothing is sent until subscription. Each retry reruns the callable, so the URL and serverId
     * are read anew every time.
     */
    private fun request(urlId: String, currency: String, goodsIdList: String?, goodsTypeList: String?): Observable<BaseResponse<JsonObject>> =
        Observable.fromCallable {
            val url = ConfigCenter.currentConfig().url(urlId).toHttpUrl().newBuilder()
                .addQueryParameter("game_biz", SDKInfo.gameBiz())
                .addQueryParameter("region", SDKData.getInstance().gameData.serverId)
                .addQueryParameter("currency", currency)
                .apply {
                    // A null filter adds no query parameter at all, rather than an empty one.
                    goodsIdList?.let { addQueryParameter("goods_id_list", it) }
                    goodsTypeList?.let { addQueryParameter("goods_type_list", it) }
                }.build()
            OkhttpHelper.client().newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body?.string() ?: ""
                // The body is read before the status check. A non-2xx status becomes an
                // HttpException, which flows into retryWhen.
                if (!response.isSuccessful) throw HttpException(response.code, response.message)
                GsonUtils.gson.fromJson<BaseResponse<JsonObject>>(body, object : TypeToken<BaseResponse<JsonObject>>() {}.type)
            }
        }.retryWhen(RetryWithDelay()).subscribeOn(Schedulers.io()).observeOn(Schedulers.from { main.post(it) })
}
