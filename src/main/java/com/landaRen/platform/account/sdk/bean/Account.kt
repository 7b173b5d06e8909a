/*
 * Account holds one signed-in user's identity fields, token, login ticket and login metadata, all
 * mutable. update merges optional token and user-info entities into it, and setType records the
 * login type and derives accountType through generateAccountType. accountType is computed from the
 * mobile, email and accountName fields as they stand at that moment, so it reflects new user info
 * only if update has run first. showName reads accountType to choose a display field, and isLogin
 * checks this account against the current account held by PorteAccountManager.
 */
package com.landaren.platform.account.sdk.bean

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.constant.AccountType
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.entity.TokenEntity
import com.landaren.platform.account.sdk.entity.UserInfoEntity
import com.landaren.platform.account.sdk.utils.PorteTools

/**
 * 账户表
 * @property aid String?
 * @property mid String?
 * @property accountName String?
 * @property areaCode String?
 * @property mobile String?
 * @property safeAreaCode String?
 * @property safeMobile String?
 * @property email String?
 * @property isEmailVerify Boolean
 * @property tokenStr String?
 * @property tokenType Int token类型
 * @property loginTicket String?
 * @property nickName String?
 * @property accountType Int
 * @property loginType Int
 * @property loginTime Long
 * @property realName String?
 * @property identity String?
 * @property needRealPerson Boolean
 * @property hasMysUserInfo Boolean
 * @property userProfile String?
 * @property isTapAccount Boolean
 * @property showName String?
 * @property isLogin Boolean
 */
data class Account(
    var aid: String? = "",

    var mid: String? = "",

    var accountName: String? = "",

    var areaCode: String? = "",

    var mobile: String? = "",

    var safeAreaCode: String? = "",

    var safeMobile: String? = "",

    var email: String? = "",

    var isEmailVerify: Boolean = false,

    var tokenStr: String? = "",

    var tokenType: Int = 0,

    var loginTicket: String? = "",

    var nickName: String? = "",

    var accountType: Int = AccountType.UN_KNOWN.type,

    var loginType: Int = LoginType.UN_KNOWN.type,

    var loginTime: Long = 0,

    var realName: String? = "",

    var identity: String? = "",

    var needRealPerson: Boolean = false,

    var hasMysUserInfo: Boolean = false,

    var userProfile: String? = null
) {

    /**
     * The display field is chosen by accountType. For example, PHONE_ACCOUNT yields mobile and
     * USERNAME_ACCOUNT yields accountName, while GUEST_ACCOUNT or any unmatched type yields an
     * empty string.
     */
    val showName: String?
        get() {
            return when (accountType) {
                AccountType.MYS_ACCOUNT.type, AccountType.TAP_ACCOUNT.type -> nickName
                AccountType.PHONE_ACCOUNT.type -> mobile
                AccountType.EMAIL_ACCOUNT.type -> email
                AccountType.USERNAME_ACCOUNT.type -> accountName
                else -> ""
            }
        }

    /**
     * This is decided by loginType, not by accountType, so it still tracks the raw login method
     * after accountType has been derived.
     */
    val isTapAccount: Boolean
        get() = loginType == LoginType.TAP_LOGIN.type

    /**
     * A new TokenEntity is built from the two token fields on each call.
     */
    internal fun getToken() = TokenEntity(tokenStr, tokenType)

    /**
     * Each null argument leaves its fields untouched. A non-null userInfoEntity overwrites every
     * identity field it carries, even with null values, but leaves nickName, hasMysUserInfo and
     * userProfile alone.
     */
    fun update(
        needRealPerson: Boolean? = null,
        loginTicket: String? = null,
        tokenEntity: TokenEntity? = null,
        userInfoEntity: UserInfoEntity? = null
    ) {
        needRealPerson?.let { this.needRealPerson = it }
        loginTicket?.let { this.loginTicket = it }
        tokenEntity?.let {
            tokenStr = it.tokenStr
            tokenType = it.tokenType
        }
        userInfoEntity?.let {
            aid = it.aid
            mid = it.mid
            accountName = it.accountName
            areaCode = it.areaCode
            mobile = it.mobile
            safeAreaCode = it.safeAreaCode
            safeMobile = it.safeMobile
            email = it.email
            // The flag is true only when the entity value is exactly 1; any other value, such as 0
            // or 2, clears it.
            isEmailVerify = it.isEmailVerify == 1
            realName = it.realname
            identity = it.identityCode
            // loginTime records the local clock when user info is applied, not when a token is
            // applied.
            loginTime = System.currentTimeMillis()
        }
    }

    /**
     * A null or UN_KNOWN loginType keeps the previous loginType. accountType is recomputed on
     * every call anyway, and a null loginName is treated as an empty string.
     */
    internal fun setType(loginType: Int?, loginName: String?) {
        loginType?.let {
            if (it != LoginType.UN_KNOWN.type) {
                this.loginType = it
            }
        }
        this.accountType =
            generateAccountType(
                this.loginType,
                loginName.orEmpty(),
                mobile,
                email,
                accountName
            ).type
    }

    /**
     * Builds a multi-line key=value dump. hasMysUserInfo, userProfile and showName are left out,
     * and the isLogin value is read from the manager's live state at call time.
     */
    fun toFormatString(): String {
        return (StringBuilder("aid=")
            .append(aid).append("\n")
            .append("mid=").append(mid).append("\n")
            .append("accountName=").append(accountName).append("\n")
            .append("areaCode=").append(areaCode).append("\n")
            .append("mobile=").append(mobile).append("\n")
            .append("safeAreaCode=").append(safeAreaCode).append("\n")
            .append("safeMobile=").append(safeMobile).append("\n")
            .append("email=").append(email).append("\n")
            .append("isEmailVerify=").append(isEmailVerify).append("\n")
            .append("tokenStr=").append(tokenStr).append("\n")
            .append("tokenType=").append(tokenType).append("\n")
            .append("loginTicket=").append(loginTicket).append("\n")
            .append("nickName=").append(nickName).append("\n")
            .append("accountType=").append(accountType).append("\n")
            .append("loginType=").append(loginType).append("\n")
            .append("loginTime=").append(loginTime).append("\n")
            .append("realName=").append(realName).append("\n")
            .append("identity=").append(identity).append("\n")
            .append("needRealPerson=").append(needRealPerson).append("\n")
            .append("isLogin=").append(isLogin))
            .toString()
    }

    /**
     * This is true only when the manager reports logged in and either aid or mid equals the
     * current account's value.
     */
    private val isLogin: Boolean
        get() {
            if (!PorteAccountManager.loginStatus) return false

            val pCurrentAccount = PorteAccountManager.getCurrentAccount()
            // Empty ids are skipped so that two accounts with blank ids are never treated as the
            // same account. aid is checked before mid.
            if (!this.aid.isNullOrEmpty()) {
                if (this.aid == pCurrentAccount?.aid) return true
            }

            if (!this.mid.isNullOrEmpty()) {
                if (this.mid == pCurrentAccount?.mid) return true
            }
            return false
        }

    companion object {
        /**
         * Explicit login types take precedence in a fixed order. Only PWD_LOGIN inspects
         * loginName. For example, PWD_LOGIN with a loginName containing "@" that isPhone rejects,
         * plus a non-empty email, gives EMAIL_ACCOUNT. If that email were empty and accountName
         * empty too, the code falls through to the generic checks below.
         */
        fun generateAccountType(
            loginType: Int,
            loginName: String,
            mobile: String?,
            email: String?,
            accountName: String?
        ): AccountType {
            if (loginType == LoginType.ONEKEY_LOGIN.type || loginType == LoginType.SMS_LOGIN.type) {
                return AccountType.PHONE_ACCOUNT
            }
            if (loginType == LoginType.TAP_LOGIN.type) {
                return AccountType.TAP_ACCOUNT
            }
            if (loginType == LoginType.MYS_AUTH.type) {
                return AccountType.MYS_ACCOUNT
            }
            if (loginType == LoginType.GUEST_LOGIN.type) {
                return AccountType.GUEST_ACCOUNT
            }
            if (loginType == LoginType.PWD_LOGIN.type) {
                if (PorteTools.isPhone(loginName) && !mobile.isNullOrEmpty()) {
                    return AccountType.PHONE_ACCOUNT
                }
                if (loginName.contains("@") && !email.isNullOrEmpty()) {
                    return AccountType.EMAIL_ACCOUNT
                }
                if (!accountName.isNullOrEmpty()) {
                    return AccountType.USERNAME_ACCOUNT
                }
            }
            // This fallback covers the remaining login types and any unmatched password login:
            // mobile is tried first, then email. Otherwise the result is USERNAME_ACCOUNT, even
            // when accountName is empty.
            if (!mobile.isNullOrEmpty()) return AccountType.PHONE_ACCOUNT
            if (!email.isNullOrEmpty()) return AccountType.EMAIL_ACCOUNT
            return AccountType.USERNAME_ACCOUNT
        }
    }
}
