/*
 * Builds the account server's real-name modify requests and wraps each in an rx Observable that
 * emits one value when the request answers. Every request goes through post, which targets the
 * configured porteLoginBaseUrl plus the path and sends the current account's mid and stoken as a
 * cookie. The ticket that requestTicket yields is what checkTicket and modifyRealName send back,
 * and verifyTicketResponse turns a check's answer into one VerifyCallback call.
 */
package com.landaRen.sdk.platform.module.realname.modify

import com.landaRen.sdk.platform.entity.ModifyRealNameEntity
import com.landaRen.sdk.platform.entity.TicketEntity
import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.account.sdk.PorteAccountManager
import rx.Observable

/**
 * The real-name modify requests to the account server (url id porteLoginBaseUrl + porte/realname/..., as
 * the logged account): a ticket, the ticket's check and the name and number sent with it; and
 * their answers: success, ticket expired (-276) or failed.
 */
object ModifyRealNameService {
    /** 3: the answers' messages show as plain toasts. */
    @JvmField
    var REALNAME_TYPE = 1

    interface ModifyRealNameCallback {
        fun onSuccess(entity: ModifyRealNameEntity?)
        fun onTicketExpired()
        fun onFailed()
    }

    interface VerifyCallback {
        fun onSuccess()
        fun onTicketExpired()
        fun onFailed(msg: String)
    }

    /**
     * Maps a check answer to exactly one callback. Null fails with an empty message, success calls
     * onSuccess, retCode -276 means the ticket expired, and any other code fails with the
     * response's message. Because checkTicket turns network failures into a BaseResponse with the
     * error code, those failures also land here.
     */
    fun verifyTicketResponse(response: BaseResponse<Any>?, callback: VerifyCallback) = when {
        response == null -> callback.onFailed("")
        response.isSuccess -> callback.onSuccess()
        response.retCode == -276 -> callback.onTicketExpired()
        else -> callback.onFailed(response.message())
    }

    /**
     * Emits a TicketEntity whose first field is true only when the server gave a non-empty ticket,
     * so a null result becomes false with an empty ticket. A failed request is the one case in
     * this object that reaches the subscriber as an error: an APIException carrying the code.
     */
    fun requestTicket(): Observable<TicketEntity> = Observable.unsafeCreate { subscriber ->
        post("porte/realname/ticket", emptyMap<String, String>()).enqueue(object : ComboResponseCallback<TicketEntity>() {
            override fun onSuccess(result: TicketEntity?) = subscriber.onNext(TicketEntity(result?.ticket.isNullOrEmpty().not(), result?.ticket ?: ""))
            override fun onFailure(errCode: Int, t: Throwable) = subscriber.onError(APIException(errCode, t.message ?: ""))
        })
    }

    fun checkTicket(ticket: String): Observable<BaseResponse<Any>> = Observable.unsafeCreate { subscriber ->
        post("porte/realname/ticket/check", mapOf("ticket" to ticket)).enqueue(object : ComboResponseCallback<Any>() {
            override fun onSuccess(result: Any?) = subscriber.onNext(BaseResponse(0, "OK", result))
            override fun onFailure(errCode: Int, t: Throwable) = subscriber.onNext(BaseResponse(errCode, t.message ?: "", null))
        })
    }

    /**
     * As in checkTicket, a failure is emitted as a normal value carrying the error code and
     * message. Subscribers therefore tell success from failure by the response's code, which is 0
     * on success.
     */
    fun modifyRealName(ticket: String, name: String, number: String): Observable<BaseResponse<ModifyRealNameEntity>> = Observable.unsafeCreate { subscriber ->
        post("porte/realname/modify", mapOf("ticket" to ticket, "realname" to name, "identity_card" to number))
            .enqueue(object : ComboResponseCallback<ModifyRealNameEntity>() {
                override fun onSuccess(result: ModifyRealNameEntity?) = subscriber.onNext(BaseResponse(0, "OK", result))
                override fun onFailure(errCode: Int, t: Throwable) = subscriber.onNext(BaseResponse(errCode, t.message ?: "", null))
            })
    }

    private fun post(path: String, params: Map<String, String>): ComboNetClient {
        val account = PorteAccountManager.getCurrentAccount()
        return ComboNetClient.default().requestUrl(ConfigCenter.currentConfig().url("porteLoginBaseUrl") + path)
            .withRequestConfig { it.header("Cookie", "mid=${account?.mid};stoken=${account?.tokenStr}").post(params) }
    }
}
