package com.landaren.platform.account.sdk

import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.db.AccountDao
import com.landaren.platform.utilities.PreferenceUtils

/**
 * The accounts: the stored ones (AccountDao) and the current one. The current account counts as
 * logged in only while [loginStatus] is on; its key is kept so the next start finds it again.
 */
object PorteAccountManager {
    private const val SP_NAME = "porte_sdk_account"
    private const val CURRENT_KEY = "current_mid"

    private var currentAccount: Account? = null

    var loginStatus: Boolean = false

    @get:JvmName("loggedAccountValue")
    val loggedAccount: Account? get() = getLoggedAccount()

    fun getLoggedAccount(): Account? = if (loginStatus) currentAccount else null

    fun getCurrentAccount(): Account? = currentAccount

    /** loginStatus false: the account is current but not logged in yet (a step such as real name is pending). */
    fun setCurrentAccount(account: Account?, loginStatus: Boolean = true) {
        currentAccount = account
        this.loginStatus = account != null && loginStatus
        PorteInfo.applicationContext?.let {
            PreferenceUtils.saveString(it, SP_NAME, CURRENT_KEY, if (this.loginStatus) account?.let { key(it) } ?: "" else "")
        }
    }

    fun clearCurrentAccount() {
        setCurrentAccount(null)
    }

    /** Stores the account and makes it the logged-in one. */
    fun saveAccount(account: Account?) {
        account ?: return
        AccountDao.save(account)
        setCurrentAccount(account)
    }

    /** Deletes the stored account of mid (logging it out when current), and its web tokens when clearWeb. */
    fun clearAccount(mid: String?, loginType: Int, clearWeb: Boolean) {
        if (mid.isNullOrEmpty()) return
        AccountDao.delete(mid, loginType)
        if (currentAccount?.mid == mid) {
            clearCurrentAccount()
        }
        if (clearWeb) {
            PorteTokenManager.clearWebTokens(mid)
        }
    }

    /** The stored accounts, the latest login first. */
    fun accounts(): List<Account> = AccountDao.queryAll()

    fun getAccount(aid: String): Account? = accounts().firstOrNull { it.aid == aid }

    /** After the real-name step of the current account aid: it is stored and logged in. */
    fun updateCurrentRealNameInfo(aid: String, loginType: Int?) {
        val account = currentAccount?.takeIf { it.aid == aid } ?: return
        loginType?.let { account.loginType = it }
        saveAccount(account)
    }

    fun updateToken(aid: String, gameToken: String) {
        val account = getAccount(aid) ?: return
        account.tokenStr = gameToken
        AccountDao.save(account)
        currentAccount?.takeIf { it.aid == aid }?.tokenStr = gameToken
    }

    /** The account's row key: its mid, or its aid for an account from before mids. */
    private fun key(account: Account): String? = account.mid.takeUnless { it.isNullOrEmpty() } ?: account.aid

    /** Finds the account logged in when the SDK last ran. */
    internal fun restore() {
        val context = PorteInfo.applicationContext ?: return
        val mid = PreferenceUtils.getString(context, SP_NAME, CURRENT_KEY)
        currentAccount = if (mid.isNullOrEmpty()) null else accounts().firstOrNull { key(it) == mid }
        loginStatus = currentAccount != null
    }
}
