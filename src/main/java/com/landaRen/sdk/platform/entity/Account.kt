package com.landaRen.sdk.platform.entity

import com.torvinor.module.platform.utils.PlatformTools

/**
 * An account as the MDK screens show it (type 3: guest, 5: TapTap). showName is the nick name,
 * else the masked mobile, email or account name.
 */
class Account {
    var id: Long = 0
    var uid: String? = ""
    var token: String? = ""
    var type: Int = 0
    var name: String? = ""
    var email: String? = ""
    var emailVerify: String? = "0"
    var identityCard: String? = ""
    var mobile: String? = ""
    var realName: String? = ""
    var loginTime: Long = 0
    var nickName: String? = ""
    var accountType: Int = 0
    var mid: String? = ""
    var loginAccount: String? = ""
    var icon: String? = null
    var loginNotice: String? = null

    val showName: String
        get() = nickName.takeUnless { it.isNullOrEmpty() }
            ?: PlatformTools.getAsteriskName(listOf(mobile, email, name, loginAccount).firstOrNull { !it.isNullOrEmpty() }, false)

    val notNullEmail get() = email ?: ""
    val notNullMobile get() = mobile ?: ""
    val notNullIdentityCard get() = identityCard ?: ""
    val notNullEmailVerify get() = emailVerify ?: ""

    override fun toString() = "Account(uid=$uid, type=$type, name=$showName, loginTime=$loginTime)"
}
