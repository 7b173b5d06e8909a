package com.landaRen.sdk.platform.module.login

import com.landaRen.sdk.platform.common.mvp.BaseMvpPresenter

/** The account list's login: the chosen account logs in and the list closes. */
class SelectUiPresenter(activity: SelectUiActivity) : BaseMvpPresenter<SelectUiActivity, Any?>(activity, null) {
    fun login() {
        val account = mActivity.currentAccount ?: return
        LoginManager.getInstance().accountListLogin(account)
        mActivity.finish()
    }
}
