package com.landaren.platform.account.sdk.bean

/** The app that asks this game's logged account to authorise its login. */
data class GameAuthInfo(val packageName: String?, val signature: String?, val authKey: String?)
