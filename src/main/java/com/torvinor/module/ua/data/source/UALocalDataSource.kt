package com.torvinor.module.ua.data.source

import com.torvinor.module.ua.data.UserAgreementCacheEntity

/** Where agreement states are kept: the launch agreement's and one per user. */
interface UALocalDataSource {
    fun getExternalUserAgreementInfo(): UserAgreementCacheEntity?

    fun saveExternalUserAgreementInfo(entity: UserAgreementCacheEntity)

    fun getInternalUserAgreementInfo(userId: String): UserAgreementCacheEntity?

    fun saveInternalUserAgreementInfo(userId: String, entity: UserAgreementCacheEntity)
}
