/*
 * Exposes the Porte account store to the SDK's own account layer. Reads and changes of accounts,
 * tokens and login state go straight to PorteAccountManager. The module counts as enabled once
 * PorteInfo has an application context. Older accounts are moved in by updateAccounts, and a
 * shared-preferences flag records that the move was done.
 */
package com.torvinor.module.passport.platform

import com.landaren.combo.interf.IPassportPlatformModule
import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.TokenType
import com.landaren.platform.account.sdk.db.AccountDao
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.utilities.PreferenceUtils
import org.json.JSONArray

/** The "passport" module: the account SDK (Porte) as ComboInternal and MDKInternal load it. */
class PassportPlatformModule : IPassportPlatformModule, IPassportPlatformModuleInternal {
    private companion object {
        const val SP_NAME = "porte_sdk_account"
        const val TRANSFER_KEY = "accounts_transferred"
    }

    override fun isEnabled(): Boolean = PorteInfo.applicationContext != null

    override fun passportAppId(): String = PorteInfo.appId

    override fun getCurrentAccount(): Account? = PorteAccountManager.getCurrentAccount()

    /**
     * Picks the first of the filtered list, so with appendTapTap false the TapTap accounts are
     * skipped before picking.
     */
    override fun firstAccount(appendTapTap: Boolean): Account? = accounts(appendTapTap).firstOrNull()

    override fun accounts(appendTapTap: Boolean): List<Account> =
        PorteAccountManager.accounts().filter { appendTapTap || !it.isTapAccount }

    override fun updateToken(aid: String, token: String) {
        PorteAccountManager.updateToken(aid, token)
    }

    override fun getLoginStatus(): Boolean = PorteAccountManager.loginStatus

    override fun setLoginStatus(status: Boolean) {
        // Sets the current account again with the new status instead of changing the flag on its
        // own.
        PorteAccountManager.setCurrentAccount(PorteAccountManager.getCurrentAccount(), status)
    }

    override fun deleteAccountByAid(aid: String, clearWeb: Boolean) {
        // An unknown aid does nothing; otherwise the account is cleared by its mid, or by aid when
        // mid is null or empty.
        val account = PorteAccountManager.getAccount(aid) ?: return
        PorteAccountManager.clearAccount(account.mid.takeUnless { it.isNullOrEmpty() } ?: aid, account.loginType, clearWeb)
    }

    override fun refreshAccount(callback: ILoginCallback) {
        LoginManager.refreshAccount(callback)
    }

    override fun clearLoggedAccount() {
        PorteAccountManager.clearCurrentAccount()
    }

    override fun updateAccounts(json: String, loginStatus: Boolean) {
        val list = JSONArray(json)
        // Malformed json, or any element that is not an object, throws here, so one bad entry
        // stops the whole update before anything is saved.
        val accounts = (0 until list.length()).map { list.getJSONObject(it) }.map {
            Account(
                aid = it.optString("aid"),
                mid = "",
                accountName = it.optString("name"),
                mobile = it.optString("mobile"),
                email = it.optString("email"),
                nickName = it.optString("nick_name"),
                tokenStr = it.optString("token"),
                tokenType = TokenType.TOKEN_TYPE_GAME_TOKEN.type,
                loginTime = it.optLong("login_stamp"),
                loginType = it.optInt("login_type"),
                isEmailVerify = it.optString("is_email_verify") == "1",
                realName = it.optString("real_name"),
                identity = it.optString("identity_card")
            )
        }
        // Saved one at a time with mid left empty, so deleteAccountByAid later clears these
        // accounts by aid.
        accounts.forEach { AccountDao.save(it) }
        if (loginStatus) {
            // The account with the largest login_stamp becomes current; for example, stamps 100
            // and 250 pick the second. An empty array sets nothing.
            accounts.maxByOrNull { it.loginTime }?.let { PorteAccountManager.setCurrentAccount(it) }
        }
    }

    /**
     * A missing context, or any stored value other than "1", reads as not transferred.
     */
    override fun getAccountsTransferStatus(): Boolean =
        PorteInfo.applicationContext?.let { PreferenceUtils.getString(it, SP_NAME, TRANSFER_KEY) } == "1"

    override fun setAccountsTransferStatus(status: Boolean) {
        // false stores an empty string rather than removing the key; without a context nothing is
        // written.
        PorteInfo.applicationContext?.let { PreferenceUtils.saveString(it, SP_NAME, TRANSFER_KEY, if (status) "1" else "") }
    }
}
