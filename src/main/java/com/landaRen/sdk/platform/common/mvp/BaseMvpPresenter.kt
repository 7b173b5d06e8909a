package com.landaRen.sdk.platform.common.mvp

import rx.subscriptions.CompositeSubscription

/** A screen's presenter: its view, its model, and the requests it runs, ended with the screen. */
open class BaseMvpPresenter<V, M>(@JvmField val mActivity: V, @JvmField val mModel: M) {
    @JvmField
    val compositeSubscription = CompositeSubscription()

    open fun onDestroy() {
        compositeSubscription.clear()
    }
}
