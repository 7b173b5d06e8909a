package com.landaRen.sdk.platform.entity

/** The auto-login answer: the account with its contact and real-name fields. */
class PhoneLoginEntity(val account: AccountEntity) {
    class AccountEntity(
        val uid: String?, val token: String?, val name: String?, val email: String?, val mobile: String?,
        val identityCard: String?, val emailVerify: String?, val realName: String?
    ) {
        fun toAccount() = Account().also {
            it.uid = uid; it.token = token; it.name = name; it.email = email; it.mobile = mobile
            it.identityCard = identityCard; it.emailVerify = emailVerify; it.realName = realName
            it.loginTime = System.currentTimeMillis()
        }
    }
}

/** The real-name modify answer. */
class ModifyRealNameEntity(val realName: String? = null, val identityCard: String? = null)

/** A verify ticket. */
class TicketEntity(val isSuccess: Boolean = false, val ticket: String = "")
