/*
 * Turns three ComboNetClient POST calls, chosen by url id, into RxJava 1 Observables. Nothing is
 * sent until someone subscribes. Because unsafeCreate runs its block for each subscriber, every
 * subscription sends its own request. A result arrives as a single onNext followed by onCompleted.
 * A network failure, or a null result, arrives as onError with an APIException.
 */
package com.landaRen.sdk.platform.common.http

import com.landaRen.sdk.platform.entity.CreateOrderEntity
import com.landaRen.sdk.platform.entity.PayCheckOrderEntity
import com.landaRen.sdk.platform.entity.PhoneLoginEntity
import com.landaRen.support.http.APIException
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import rx.Observable
import rx.Subscriber

/** The MDK account and pay server (url ids mdkAutoLogin, mdkCreateOrder, mdkCheckOrder). */
object AccountService {
    /** The account of uid, logged in again with its token. */
    fun autoLogin(params: Map<String?, String?>): Observable<PhoneLoginEntity> = Observable.unsafeCreate { subscriber ->
        post("mdkAutoLogin", params).enqueue(object : ComboResponseCallback<PhoneLoginEntity>() {
            override fun onSuccess(result: PhoneLoginEntity?) = deliver(subscriber, result)
            // Keeps the network layer's error code; the message is the throwable's message, or ""
            // when it has none.
            override fun onFailure(errCode: Int, t: Throwable) = subscriber.onError(APIException(errCode, t.message ?: ""))
        })
    }

    /** A new order for the pay app the user chose. */
    fun createOrder(params: Map<String, Any?>): Observable<CreateOrderEntity> = Observable.unsafeCreate { subscriber ->
        post("mdkCreateOrder", params).enqueue(object : ComboResponseCallback<CreateOrderEntity>() {
            override fun onSuccess(result: CreateOrderEntity?) = deliver(subscriber, result)
            override fun onFailure(errCode: Int, t: Throwable) = subscriber.onError(APIException(errCode, t.message ?: ""))
        })
    }

    /** Whether the order was paid. */
    fun checkOrder(params: Map<String, Any?>): Observable<PayCheckOrderEntity> = Observable.unsafeCreate { subscriber ->
        post("mdkCheckOrder", params).enqueue(object : ComboResponseCallback<PayCheckOrderEntity>() {
            override fun onSuccess(result: PayCheckOrderEntity?) = deliver(subscriber, result)
            override fun onFailure(errCode: Int, t: Throwable) = subscriber.onError(APIException(errCode, t.message ?: ""))
        })
    }

    /**
     * Shared by the three calls: builds a request for the url id and passes params to post. The
     * request is sent only when the caller enqueues it.
     */
    private fun post(urlId: String, params: Map<*, *>) = ComboNetClient.default().requestWithUrlId(urlId).withRequestConfig { it.post(params) }

    private fun <T> deliver(subscriber: Subscriber<in T>, result: T?) {
        // A null result becomes error -1 with "empty answer". Otherwise exactly one value is
        // emitted, then completion.
        if (result == null) subscriber.onError(APIException(-1, "empty answer"))
        else subscriber.onNext(result).also { subscriber.onCompleted() }
    }
}
