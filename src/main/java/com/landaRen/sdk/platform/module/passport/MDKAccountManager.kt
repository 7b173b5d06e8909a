/*
 * Resolves, updates, lists and deletes the signed-in account from one of two stores: a passport
 * platform when MDKInternal.isOpenPassport() is true, otherwise the local DBManager database
 * together with MDKConfig.currentAccount. Type 3 accounts are always kept in the local database,
 * even in passport mode, and are merged into the passport results by login time. The
 * "login_status" preference holds the inverse of the login state, so every read and write negates
 * it. checkUserState reloads the current account from the server or the passport platform, and
 * accountListTransfer copies the local accounts into the passport platform once.
 */
package com.landaRen.sdk.platform.module.passport

import android.text.TextUtils
import com.torvinor.module.platform.TokenInvalidAction
import com.torvinor.module.platform.http.SimpleSubscriber
import com.landaRen.sdk.platform.MDKInternal
import com.landaRen.sdk.platform.callback.CheckUserStateCallback
import com.landaRen.sdk.platform.common.http.AccountService
import com.landaRen.sdk.platform.common.utils.DBManager
import com.landaRen.sdk.platform.common.utils.MDKTools
import com.landaRen.sdk.platform.config.MDKConfig
import com.landaRen.sdk.platform.entity.Account
import com.landaRen.sdk.platform.entity.PhoneLoginEntity
import com.landaRen.sdk.platform.module.kibana.MDKKibanaReport
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.account.ComboLoginManager
import com.landaren.combo.utils.JSONHelper
import org.json.JSONArray
import org.json.JSONObject

object MDKAccountManager {

    /**
     * Returns null until ComboLoginManager reports that login was called. A type 3 account held in
     * MDKConfig takes priority over both stores; otherwise the passport account is converted, or
     * the config account is returned.
     */
    @JvmStatic
    fun getCurrentAccount(): Account? {
        if (ComboLoginManager.getLoginCalled() == false) return null
        val notPassport = MDKConfig.getInstance().currentAccount
        if (notPassport != null && notPassport.type == 3) return notPassport
        return if (MDKInternal.isOpenPassport()) {
            accountFromPassport(MDKInternal.passportPlatform()?.getCurrentAccount())
        } else {
            MDKConfig.getInstance().currentAccount
        }
    }

    @JvmStatic
    fun updateAccount(token: String) {
        val account = getCurrentAccount() ?: return
        // Type 3 accounts are not given a new token here.
        if (account.type == 3) return
        if (MDKInternal.isOpenPassport()) {
            // In passport mode the platform stores the token by uid, and the local Account copy is
            // left unchanged.
            MDKInternal.passportPlatform()?.updateToken(account.uid, token)
            return
        } else {
            account.token = token
            DBManager.getInstance().saveOrUpdate(account)
        }
    }

    /**
     * In passport mode only the platform's flag counts, and a missing platform reads as logged
     * out. Otherwise the stored preference is negated, so a stored false means logged in.
     */
    fun getLoginStatus(): Boolean {
        if (MDKInternal.isOpenPassport()) {
            return MDKInternal.passportPlatform()?.loginStatus ?: false
        } else {
            return !PreferenceTools.getBoolean(MDKConfig.getInstance().activity, "login_status")
        }
    }

    fun setLoginStatus(status: Boolean) {
        // The inverted preference is written in both modes, so the local flag still holds the
        // state if passport mode is later off.
        PreferenceTools.saveBoolean(MDKConfig.getInstance().activity, "login_status", !status)
        if (MDKInternal.isOpenPassport()) {
            MDKInternal.passportPlatform()?.setLoginStatus(status)
        }
    }

    /**
     * In passport mode the most recent login wins. For example, a type 3 record with loginTime 200
     * beats a passport account at 150. A missing passport account counts as 0, and a tie keeps the
     * passport account because the test is strict.
     */
    fun getFirstAccount(appendTapTap: Boolean): Account? {
        return if (MDKInternal.isOpenPassport()) {
            val passportFirst =
                accountFromPassport(MDKInternal.passportPlatform()?.firstAccount(appendTapTap))
            val guest = DBManager.getInstance().getFirstByType(3)
            if (guest != null && guest.loginTime > (passportFirst?.loginTime ?: 0L)) {
                guest
            } else {
                passportFirst
            }
        } else {
            if (appendTapTap) {
                DBManager.getInstance().first
            } else {
                DBManager.getInstance().firstNotTapTap
            }
        }
    }

    /**
     * In passport mode the result is never null. The type 3 record is appended and the list is
     * sorted newest first; the sort is stable, so on equal loginTime the type 3 record stays after
     * the passport entries.
     */
    fun getAllByLoginTime(appendTapTap: Boolean): MutableList<Account>? {
        return if (MDKInternal.isOpenPassport()) {
            val guest = DBManager.getInstance().getFirstByType(3) ?: return accountListFromPassport(
                appendTapTap
            )
            (accountListFromPassport(appendTapTap) + guest).sortedWith(compareByDescending { it.loginTime }).toMutableList()
        } else {
            DBManager.getInstance().getAllByLoginTime(appendTapTap)
        }
    }

    fun deleteAccount(account: Account) {
        // Type 3 is tested before the mode, so these accounts are always deleted from the local
        // database, even in passport mode.
        if (account.type == 3) {
            DBManager.getInstance().deleteGuest()
        } else if (MDKInternal.isOpenPassport()) {
            // The passport store is keyed by uid (its aid), while the local database deletes by
            // row id.
            MDKInternal.passportPlatform()?.deleteAccountByAid(account.uid, true)
        } else {
            DBManager.getInstance().deleteById(account.id)
        }
    }

    /**
     * Copies the passport bean into the local Account type. The boolean email-verify flag becomes
     * the string "1" or "0", and aid and loginType map to uid and type.
     */
    fun accountFromPassport(
        passportAccount: com.landaren.platform.account.sdk.bean.Account?,
    ): Account? {
        passportAccount ?: return null
        return Account().apply {
            email = passportAccount.email
            emailVerify = if (passportAccount.isEmailVerify) "1" else "0"
            identityCard = passportAccount.identity
            mobile = passportAccount.mobile
            name = passportAccount.accountName
            realName = passportAccount.realName
            token = passportAccount.tokenStr
            uid = passportAccount.aid
            loginTime = passportAccount.loginTime
            type = passportAccount.loginType
            nickName = passportAccount.nickName
            accountType = passportAccount.accountType
            mid = passportAccount.mid
        }
    }

    /**
     * Without a current account only a toast or log is shown, and the callback is never called.
     */
    fun checkUserState(callback: CheckUserStateCallback?) {
        val account = getCurrentAccount()
        if (account == null) {
            MDKTools.toastOrLog(MDKTools.getString("login_first"))
            return
        }

        if (TextUtils.isEmpty(account.uid) || TextUtils.isEmpty(account.token)) {
            // Without credentials nothing can be refreshed, so the callback gets the stored values
            // at once and the case is reported with code -1.
            callback?.onResult(
                account.notNullEmail,
                account.notNullMobile,
                account.notNullIdentityCard,
                account.notNullEmailVerify
            )
            return MDKKibanaReport.report(
                "account",
                "check_user_state_async",
                -1,
                account.toString()
            )
        }

        val params = HashMap<String?, String?>().apply {
            put("uid", account.uid)
            put("token", account.token)
        }

        if (MDKInternal.isOpenPassport()) {
            // The passport callback is given the account captured here, so it can compare it with
            // the refreshed one.
            MDKInternal.passportPlatform()?.refreshAccount(
                CheckUserStateLoginCallback(
                    targetAccount = account,
                    callback = callback
                )
            )
        } else {
            AccountService.autoLogin(params).subscribe(
                object : SimpleSubscriber<PhoneLoginEntity>() {

                    override fun call(entity: PhoneLoginEntity) {
                        if (callback != null) {
                            // The stored false means logged in, so the refresh is applied only
                            // while logged in. Because the whole block sits inside the null check,
                            // a null callback means the result is never saved.
                            if (!PreferenceTools.getBoolean(
                                    MDKConfig.getInstance().activity,
                                    "login_status"
                                )
                            ) {
                                val result = entity.account.toAccount()
                                // The current uid is read again because the user may have switched
                                // accounts while the request ran. A mismatch or an empty token
                                // drops the response, and then the callback is not called.
                                if ((getCurrentAccount()?.uid ?: "") == result.uid && !TextUtils.isEmpty(
                                        result.token
                                    )
                                ) {
                                    // These fields are copied from the local account onto the
                                    // server's account before saving, and the saved row becomes
                                    // the config's current account.
                                    result.loginAccount = account.loginAccount
                                    result.nickName = account.nickName
                                    result.type = account.type
                                    MDKConfig.getInstance().currentAccount =
                                        DBManager.getInstance().saveOrUpdate(result)

                                    callback.onResult(
                                        entity.account.email,
                                        entity.account.mobile,
                                        entity.account.identityCard,
                                        entity.account.emailVerify
                                    )
                                }
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (callback != null) {
                            // On any failure the caller still gets an answer, built from the
                            // locally stored values.
                            callback.onResult(
                                account.notNullEmail,
                                account.notNullMobile,
                                account.notNullIdentityCard,
                                account.notNullEmailVerify
                            )
                        }
                    }
                }
            )
        }
    }

    /**
     * Returns a JSON object with the keys email, mobile, idcard and is_email_verify. The value is
     * built from local data before any network call, so the refresh started below only changes
     * stored state for later calls.
     */
    fun checkUserState(): String {
        val userState = HashMap<String, String?>().apply {
            put("email", "")
            put("mobile", "")
            put("idcard", "")
            put("is_email_verify", "")
        }

        val account = getCurrentAccount()
        if (account == null) {
            MDKTools.toastOrLog(MDKTools.getString("login_first"))
            // Without an account, every key in the returned JSON is an empty string.
            return JSONHelper.toJSONString(userState)
        }

        userState["email"] = account.notNullEmail
        userState["mobile"] = account.notNullMobile
        userState["idcard"] = account.notNullIdentityCard
        userState["is_email_verify"] = account.notNullEmailVerify

        if (TextUtils.isEmpty(account.uid) || TextUtils.isEmpty(account.token)) {
            MDKKibanaReport.report("account", "check_user_state_sync", -1, account.toString())
            return JSONHelper.toJSONString(userState)
        }

        val params = HashMap<String?, String?>().apply {
            put("uid", account.uid)
            put("token", account.token)
        }

        if (MDKInternal.isOpenPassport()) {
            // Unlike the async variant, this callback gets no target account.
            MDKInternal.passportPlatform()?.refreshAccount(CheckUserStateSyncLoginCallback())
        } else {
            AccountService.autoLogin(params).subscribe(
                object : SimpleSubscriber<PhoneLoginEntity>() {
                    override fun call(entity: PhoneLoginEntity) {
                        if (!PreferenceTools.getBoolean(
                                MDKConfig.getInstance().activity,
                                "login_status"
                            )
                        ) {
                            val result = entity.account.toAccount()
                            // This uses the same uid and token guard as the async variant, but
                            // saves whatever the callback is.
                            if ((getCurrentAccount()?.uid ?: "") == result.uid && !TextUtils.isEmpty(
                                    result.token
                                )
                            ) {
                                result.loginAccount = account.loginAccount
                                result.nickName = account.nickName
                                result.type = account.type
                                MDKConfig.getInstance().currentAccount =
                                    DBManager.getInstance().saveOrUpdate(
                                        result
                                    )
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Only an APIException with code -210 triggers TokenInvalidAction with the
                        // server's message; other errors are ignored.
                        if (e is APIException) {
                            val code = e.code
                            val message = e.describe
                            if (code == -210) {
                                LogUtils.d("check user state failed,code:$code message:$message")
                                TokenInvalidAction.invoke(
                                    MDKConfig.getInstance().activity,
                                    message,
                                    null
                                )
                            }
                        }
                    }
                }
            )
        }

        return JSONHelper.toJSONString(userState)
    }

    /**
     * Bean entries that convert to null are skipped. A missing platform or list yields an empty
     * list rather than null.
     */
    private fun accountListFromPassport(
        appendTapTap: Boolean,
    ): MutableList<Account> {
        val list = mutableListOf<Account>()
        MDKInternal.passportPlatform()?.accounts(appendTapTap)?.forEach {
            accountFromPassport(it)?.let { account -> list.add(account) }
        }
        return list
    }

    fun accountListTransfer() {
        // The transfer runs once: after a transfer the platform's status is true, and later calls
        // return here.
        if (MDKInternal.passportPlatform()?.accountsTransferStatus == true) return
        MDKKibanaReport.report(
            "account",
            "transfer",
            0,
            "",
            hashMapOf(
                "stage" to "call"
            )
        )
        // If the read fails, the error is reported and the transfer stops without being marked
        // done, so it can run again later.
        val accountList = try {
            DBManager.getInstance().getAllByLoginTime(true)
        } catch (e: Exception) {
            MDKKibanaReport.report("account", "transfer", -1, e.message.toString())
            return
        }
        val jsonArray = JSONArray()
        // A null list still produces "[]", which is sent and then marked as transferred.
        accountList?.forEach {
            val jsonObj = JSONObject().apply {
                // The key names and values here are what updateAccounts receives; uid is sent as
                // "aid" and loginTime as "login_stamp".
                put("aid", it.uid)
                put("name", it.name)
                put("mobile", it.mobile)
                put("email", it.email)
                put("nick_name", it.nickName)
                put("token", it.token)
                put("login_stamp", it.loginTime)
                put("login_type", it.type)
                put("login_account", it.loginAccount)
                put("is_email_verify", it.emailVerify)
                put("real_name", it.realName)
                put("identity_card", it.identityCard)
            }
            jsonArray.put(jsonObj)
        }
        // login_status 中保存的是登录状态的反值，所以传递时取反
        val loginStatus = !PreferenceTools.getBoolean(MDKConfig.getInstance().activity, "login_status")
        // The accounts are handed over before the status is set, so a failure in between leaves
        // the transfer to run again.
        MDKInternal.passportPlatform()?.updateAccounts(jsonArray.toString(), loginStatus)
        MDKInternal.passportPlatform()?.setAccountsTransferStatus(true)
        // Stage "succeed" pairs with the earlier "call" report, so a "call" without a "succeed"
        // marks a transfer that did not finish.
        MDKKibanaReport.report(
            "account",
            "transfer",
            0,
            "",
            hashMapOf(
                "stage" to "succeed"
            )
        )
    }
}
