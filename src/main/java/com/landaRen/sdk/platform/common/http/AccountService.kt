package com.landaRen.sdk.platform.common.http

import com.landaRen.sdk.platform.entity.PhoneLoginEntity
import com.landaRen.support.http.APIException
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import rx.Observable

/** The MDK account server of the builds before passport (url id mdkAutoLogin). */
object AccountService {
    /** The account of uid, logged in again with its token. */
    fun autoLogin(params: Map<String?, String?>): Observable<PhoneLoginEntity> = Observable.unsafeCreate { subscriber ->
        ComboNetClient.default().requestWithUrlId("mdkAutoLogin").withRequestConfig { it.post(params) }
            .enqueue(object : ComboResponseCallback<PhoneLoginEntity>() {
                override fun onSuccess(result: PhoneLoginEntity?) {
                    if (result == null) subscriber.onError(APIException(-1, "empty answer")) else subscriber.onNext(result)
                }

                override fun onFailure(errCode: Int, t: Throwable) {
                    subscriber.onError(APIException(errCode, t.message ?: ""))
                }
            })
    }
}
