package com.landaRen.sdk.platform.entity

/** The MDK pay server's check of an order: status 1 paid, 2 cancelled, 3 failed, 4 timed out, else still waiting. */
class PayCheckOrderEntity(val status: Int = 0) {
    val isSuccessful get() = status == 1
    val isCancel get() = status == 2
    val isFailed get() = status == 3
    val isTimeOut get() = status == 4
}
