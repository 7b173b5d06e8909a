/*
 * Declares only the pay calls: checking an order and creating one. Each returns an RxJava 1
 * Observable of the server's entity.
 */
package com.landaRen.sdk.platform.common.http

import com.landaRen.sdk.platform.entity.CreateOrderEntity
import com.landaRen.sdk.platform.entity.PayCheckOrderEntity
import rx.Observable

/** The requests of the MDK screens' models. */
interface ApiContract {
    interface Pay {
        fun checkOrder(orderId: String?): Observable<PayCheckOrderEntity>

        /**
         * Every text field may be null; amount is the only field that cannot be.
         */
        fun createOrder(
            deviceId: String?, country: String?, gameOrderId: String?, payPlat: String?, payType: String?, currency: String?,
            amount: Int, productId: String?, productName: String?, productDesc: String?, notifyUrl: String?, priceTier: String?,
            expend: String?, goodsPlat: String?, bizMeta: String?
        ): Observable<CreateOrderEntity>
    }
}
