package com.landaren.platform.account.sdk.login.shanyan

import com.landaren.platform.account.sdk.callback.IOneKeyLoginAuthCallback
import com.landaren.platform.account.sdk.callback.IOneKeyLoginGetPhoneCallback
import com.torvinor.openapi.ComboApplication
import vendor.onekey.CarrierAuthSdk

/**
 * One-key login through the carrier: [init] fetches the SIM's masked number (what the login
 * screen offers; the carrier gives up after timeout ms), [loginAuth] shows the carrier's page on
 * the front activity and answers the flash token the account server logs in with.
 */
object ShanyanUtils {
    fun init(callback: IOneKeyLoginGetPhoneCallback?, timeout: Int) {
        CarrierAuthSdk.getPhoneInfo(timeout) { code, phone, operator ->
            if (code == 0 && phone != null) callback?.onSuccess(phone, operator ?: "")
            else callback?.onFailed(code, "one-key login unavailable")
        }
    }

    fun loginAuth(callback: IOneKeyLoginAuthCallback) {
        CarrierAuthSdk.openLoginAuth(ComboApplication.getCurrentActivity()) { code, token ->
            if (code == 0 && token != null) callback.onSuccess(token)
            else callback.onFailed(code, if (code == CarrierAuthSdk.ERR_CANCELLED) "cancel" else "one-key login unavailable")
        }
    }
}
