/*
 * Answer shapes of the token, verify, web-token and captcha calls. Two of them build Accounts:
 * GetTokenByOldTokenEntity needs user info and TokenExchangeEntity needs a token, and each returns
 * null when that part is missing.
 */
package com.landaren.platform.account.sdk.entity

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.sdk.bean.Account

/** The answer to a login with an old token (game token or stoken). */
data class GetTokenByOldTokenEntity(
    @SerializedName("token") val tokenEntity: TokenEntity?,
    @SerializedName("user_info") val userInfoEntity: UserInfoEntity?,
    @SerializedName("realname_info") val realNameInfoEntity: RealNameInfoEntity?
) {
    /**
     * A null token is still passed on; only missing user info yields null.
     */
    fun toAccount(): Account? = userInfoEntity?.let { Account().apply { update(tokenEntity = tokenEntity, userInfoEntity = it) } }
}

/**
 * The token here arrives as new_token, not as token like in the login answers.
 */
data class LoginVerifyEntity(
    @SerializedName("user_info") val userInfoEntity: UserInfoEntity?,
    @SerializedName("need_realperson") val needRealPerson: Boolean?,
    @SerializedName("new_token") val newToken: TokenEntity?,
    @SerializedName("realname_info") val realNameInfoEntity: RealNameInfoEntity?
)

data class VerifyUserInfoEntity(
    @SerializedName("user_info") val userInfoEntity: UserInfoEntity?,
    @SerializedName("need_realperson") val needRealPerson: Boolean?
)

/** An exchanged token: the account it belongs to (mid) and the new token with its lifetime (s). */
data class TokenExchangeEntity(
    @SerializedName("mid") val mid: String?,
    @SerializedName("aid") val aid: String?,
    @SerializedName("token") val tokenEntity: TokenEntity?,
    @SerializedName("expire_time") val expireTime: Long?
) {
    /**
     * Only aid, mid and the token's string and type reach the Account; expire_time does not.
     */
    fun toAccount(): Account? = tokenEntity?.let {
        Account(aid = aid, mid = mid, tokenStr = it.tokenStr, tokenType = it.tokenType)
    }
}

/**
 * Both web-token answers hold the account id, the token and a login ticket.
 */
data class GetCookieTokenEntity(
    @SerializedName("account_id") val accountId: String?,
    @SerializedName("cookie_token") val cookieToken: String?,
    @SerializedName("login_ticket") val loginTicket: String?
)

data class GetLTokenEntity(
    @SerializedName("account_id") val accountId: String?,
    @SerializedName("ltoken") val lToken: String?,
    @SerializedName("login_ticket") val loginTicket: String?
)

data class CrossLoginTokenEntity(
    @SerializedName("url") val url: String?
)

/**
 * All three fields are nullable, so an absent field reads as null rather than false or 0.
 */
data class SendCaptchaEntity(
    @SerializedName("action_type") val actionType: String?,
    @SerializedName("is_new") val isNew: Boolean?,
    @SerializedName("count") val count: Int?
)

