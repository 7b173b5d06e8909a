package com.landaren.sdk.payplatform.polltask

import com.landaren.sdk.payplatform.cashier.entry.RemoteEntryCheckOrder
import com.landaren.sdk.payplatform.cashier.repository.RemoteCallback
import com.landaren.sdk.payplatform.cashier.repository.RemoteRepository

/**
 * Checks the order on every tick while a QR payment waits to be paid on another device; stops at
 * the first paid answer, otherwise onTimeout when the time is up.
 */
internal class QRCheckOrderPollTask(
    millisInFuture: Long,
    countDownInterval: Long,
    private val onPaid: () -> Unit,
    private val onTimeout: () -> Unit
) : QRSubThreadPollTask(millisInFuture, countDownInterval) {

    override suspend fun onTick(millisUntilFinished: Long) {
        if (isCancel()) return
        RemoteRepository.checkOrderStates(false, object : RemoteCallback<RemoteEntryCheckOrder> {
            override fun onSuccess(data: RemoteEntryCheckOrder?) {
                if (!isCancel()) {
                    cancel()
                    onPaid()
                }
            }

            override fun onFailed(code: Int, msg: String?) {}
        })
    }

    override suspend fun onFinish() {
        if (!isCancel()) {
            cancel()
            onTimeout()
        }
    }
}
