package com.torvinor.module.ua.data

/** A cached agreement state: needShow -1 hides the page, 1 shows it; the version last seen on the server. */
class UserAgreementCacheEntity {
    var needShow: Int = 1
    var isUpdate: Boolean = false
    var major: Int = 0
    var minimum: Int = 0

    override fun toString() = "UserAgreementCacheEntity(needShow=$needShow, isUpdate=$isUpdate, major=$major, minimum=$minimum)"
}
