/*
 * Passes each agreement-state read and write straight to the local source, with no caching or
 * conversion of its own.
 */
package com.torvinor.module.ua.data.source

import com.torvinor.module.ua.data.UserAgreementCacheEntity

/** The agreement states UserAgreementHandler reads and writes, kept by the local source. */
class UARepository(private val local: UALocalDataSource) {
    /**
     * The launch agreement's state, or null when the local source returns null.
     */
    fun getExternalUserAgreementInfo(): UserAgreementCacheEntity? = local.getExternalUserAgreementInfo()

    fun saveExternalUserAgreementInfo(entity: UserAgreementCacheEntity) = local.saveExternalUserAgreementInfo(entity)

    /**
     * The per-user state is keyed by uid, so each user keeps their own needShow and version.
     */
    fun getInternalUserAgreementInfo(uid: String): UserAgreementCacheEntity? = local.getInternalUserAgreementInfo(uid)

    fun saveInternalUserAgreementInfo(uid: String, entity: UserAgreementCacheEntity) =
        local.saveInternalUserAgreementInfo(uid, entity)
}
