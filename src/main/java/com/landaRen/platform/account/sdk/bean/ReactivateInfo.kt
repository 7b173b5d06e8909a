package com.landaren.platform.account.sdk.bean

/** What a reactivated account keeps from the login that found it being deleted. */
data class ReactivateBaseInfo(val loginType: Int, val accountType: Int, val nickName: String?)

/** A game (biz) account being deleted: the ticket that reactivates it, its name and days left. */
data class ReactivateBizInfo(val ticket: String?, val reactivateBiz: String?, val deleteAfterDays: Int?)
