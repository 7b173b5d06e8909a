/*
 * Gson shapes of a login's answer. toAccount moves only the token, user info, login ticket and
 * real-person flag into an Account. The real-name and reactivation data stay on the entity.
 */
package com.landaren.platform.account.sdk.entity

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.sdk.bean.Account

/**
 * A login's answer: the token and user, and the steps the server still asks for (reactivation of
 * an account being deleted, real name). Reactivation answers carry the deleting-biz fields too.
 */
data class LoginEntity(
    @SerializedName("token") val tokenEntity: TokenEntity?,
    @SerializedName("user_info") val userInfoEntity: UserInfoEntity?,
    @SerializedName("login_ticket") val loginTicket: String?,
    @SerializedName("need_realperson") val needRealPerson: Boolean?,
    @SerializedName("realname_info") val realNameInfoEntity: RealNameInfoEntity?,
    @SerializedName("reactivate_info") val reactivateInfoEntity: ReactivateInfoEntity?,
    @SerializedName("deleting_biz_account") val deletingBizAccount: Boolean?,
    @SerializedName("ticket") val ticket: String?,
    @SerializedName("reactivate_biz") val reactivateBiz: String?,
    @SerializedName("delete_after_days") val deleteAfterDays: Int?
) {
    /**
     * Each call builds a fresh Account and hands update those four fields as they are, nulls
     * included.
     */
    fun toAccount(): Account = Account().apply {
        update(needRealPerson, loginTicket, tokenEntity, userInfoEntity)
    }
}

data class RealNameInfoEntity(
    @SerializedName("required") val required: Boolean,
    @SerializedName("action_type") val actionType: String?,
    @SerializedName("action_ticket") val actionTicket: String?
)

/**
 * Nested under reactivate_info; LoginEntity also carries top-level copies of the last four fields
 * under the same JSON names. A missing required reads as false under Gson.
 */
data class ReactivateInfoEntity(
    @SerializedName("required") val required: Boolean,
    @SerializedName("deleting_biz_account") val deletingBizAccount: Boolean?,
    @SerializedName("ticket") val ticket: String?,
    @SerializedName("reactivate_biz") val reactivateBiz: String?,
    @SerializedName("delete_after_days") val deleteAfterDays: Int?
)
