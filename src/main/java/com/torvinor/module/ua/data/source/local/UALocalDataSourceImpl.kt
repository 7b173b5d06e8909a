/*
 * Stores agreement cache entities as JSON strings in the "user_agreement" preferences file. Each
 * key joins a prefix made from the current env and language in UAContext with a suffix. The suffix
 * is either a fixed launch key or a user id. The prefix is rebuilt on every call, so a change of
 * env or language makes only that pair's entries visible.
 */
package com.torvinor.module.ua.data.source.local

import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.UAContext
import com.torvinor.module.ua.data.UserAgreementCacheEntity
import com.torvinor.module.ua.data.source.UALocalDataSource
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.GsonUtils
import com.landaRen.support.utils.PreferenceTools

object UALocalDataSourceImpl: UALocalDataSource {
    const val NAME_CACHE_FILE = "user_agreement"

    // 带上环境和语言的前缀
    private fun prefixKey(): String = "protocol_" + UAContext.env + "_" + UAContext.language + "_"

    /**
     * Uses the fixed "launch_key_default" suffix, so this entry is not tied to any user id.
     */
    override fun getExternalUserAgreementInfo(): UserAgreementCacheEntity? {
        return getProtocol("launch_key_default")
    }

    override fun saveExternalUserAgreementInfo(entity: UserAgreementCacheEntity) {
        saveProtocol("launch_key_default", entity)
    }

    /**
     * The user id is the key suffix, so a user id equal to "launch_key_default" would share the
     * external entry.
     */
    override fun getInternalUserAgreementInfo(userId: String): UserAgreementCacheEntity? {
        return getProtocol(userId)
    }

    override fun saveInternalUserAgreementInfo(
        userId: String,
        entity: UserAgreementCacheEntity
    ){
        saveProtocol(userId, entity)
    }


    private fun getProtocol(suffixKey: String): UserAgreementCacheEntity? {
        // The key is built as "protocol_" + env + "_" + language + "_" + suffix. For example, env
        // 1, language "en" and user "42" give "protocol_1_en_42".
        val string = PreferenceTools.getString(ComboApplication.getContext(), NAME_CACHE_FILE,  prefixKey() + suffixKey).apply {
            ComboLog.d("Cache of protocol: $this")
        }
        // A missing or empty stored string returns null and is not parsed.
        return if (string.isNullOrEmpty()) {
            null
        } else {
            GsonUtils.toBean(string, UserAgreementCacheEntity::class.java)
        }
    }

    private fun saveProtocol(suffixKey: String, entity: UserAgreementCacheEntity) {
        ComboLog.i("saveProtocol prefix=${prefixKey()} suffix=$suffixKey entity=$entity")
        val string = GsonUtils.toString(entity)
        // If serialization yields nothing, the method returns early and any entry already stored
        // stays unchanged.
        if (string.isNullOrEmpty()) {
            return
        }
        PreferenceTools.saveString(
            ComboApplication.getContext(),
            NAME_CACHE_FILE,
            prefixKey() + suffixKey,
            string
        )
    }
}
