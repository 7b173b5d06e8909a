/*
 * Two passport login callbacks used when a user's state is checked. The first answers the check
 * with either the refreshed account or the cached one; the second only updates MDKConfig's current
 * account.
 */
package com.landaRen.sdk.platform.module.passport

import com.landaRen.sdk.platform.callback.CheckUserStateCallback
import com.landaRen.sdk.platform.config.MDKConfig
import com.landaRen.sdk.platform.entity.Account
import com.landaren.platform.account.sdk.callback.ILoginCallback

/** The refreshed passport account's state to callback; on failure the account's cached state. */
class CheckUserStateLoginCallback(private val targetAccount: Account, private val callback: CheckUserStateCallback?) : ILoginCallback {
    override fun onSuccess(account: com.landaren.platform.account.sdk.bean.Account?) {
        // The refreshed account is used only if its uid matches the target; a null or different
        // account falls back to targetAccount, which still becomes current.
        val fresh = MDKAccountManager.accountFromPassport(account)?.takeIf { it.uid == targetAccount.uid } ?: targetAccount
        MDKConfig.getInstance().currentAccount = fresh
        // The notNull getters turn null fields into "", so onResult never receives null.
        callback?.onResult(fresh.notNullEmail, fresh.notNullMobile, fresh.notNullIdentityCard, fresh.notNullEmailVerify)
    }

    override fun onFailed(code: Int, msg: String) {
        callback?.onResult(targetAccount.notNullEmail, targetAccount.notNullMobile, targetAccount.notNullIdentityCard, targetAccount.notNullEmailVerify)
    }

    /**
     * A cancel is answered like a failure, with the cached values.
     */
    override fun onCancel(code: Int) = onFailed(code, "")
}

/** The refreshed passport account becomes the current one for later checks. */
class CheckUserStateSyncLoginCallback : ILoginCallback {
    override fun onSuccess(account: com.landaren.platform.account.sdk.bean.Account?) {
        // A null result leaves the current account as it was; failures and cancels change nothing.
        MDKAccountManager.accountFromPassport(account)?.let { MDKConfig.getInstance().currentAccount = it }
    }

    override fun onFailed(code: Int, msg: String) {}

    override fun onCancel(code: Int) {}
}
