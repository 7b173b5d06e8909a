package com.landaRen.sdk.platform.module.login.view

import android.content.Intent
import com.landaRen.sdk.platform.SdkActivity
import com.landaRen.sdk.platform.common.mvp.BaseMvpActivity

/**
 * A login screen named by its interface id; backModel (extra "back_model") names the screen back
 * returns to, none: the login screen.
 */
open class BaseInterfaceActivity(val interfaceId: String, sdkActivity: SdkActivity, intent: Intent) :
    BaseMvpActivity<Any?>(sdkActivity) {
    val backModel: String? = intent.getStringExtra(EXTRA_BACK_MODEL)

    override fun getPresenter(): Any? = null

    companion object {
        const val EXTRA_BACK_MODEL = "back_model"
    }
}
