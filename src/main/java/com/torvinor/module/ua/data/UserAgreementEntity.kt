package com.torvinor.module.ua.data

/** The agreement a user last saw: app, language and major version (reported overseas on accept / refuse). */
class UserAgreementEntity {
    var appid: Long = 0
    var language: String = ""
    var major: Int = 0

    override fun toString() = "UserAgreementEntity(appid=$appid, language=$language, major=$major)"
}
