package com.landaRen.sdk.platform.module.realname.modify

import com.landaRen.sdk.platform.entity.ModifyRealNameEntity
import com.landaren.combo.common.BaseResponse

/** The real-name modify requests' answers: success, ticket expired (-276) or failed. */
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

    fun verifyTicketResponse(response: BaseResponse<Any>?, callback: VerifyCallback) = when {
        response == null -> callback.onFailed("")
        response.isSuccess -> callback.onSuccess()
        response.retCode == -276 -> callback.onTicketExpired()
        else -> callback.onFailed(response.message())
    }
}
