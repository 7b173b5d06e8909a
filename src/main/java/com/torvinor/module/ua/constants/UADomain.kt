/*
 * Keeps the base web addresses of the agreement pages and builds the final page links from them.
 * The defaults are used until setEnv replaces every address with values from ConfigCenter for one
 * environment and game business. getAgreementUrl adds the query text straight onto a base address,
 * so those addresses are expected to end with '?'. getBbsAgreementUrl puts its query in front of
 * any '#' fragment instead.
 */
package com.torvinor.module.ua.constants

import com.landaRen.support.utils.StringUtils
import com.landaren.combo.config.ConfigCenter

object UADomain {

    var privateAgreement: String = "https://user.example#/about/privacyInGame?"
    var userAgreement: String = "https://user.example#/about/userAgreementInGame?"
    var minorsAgreement: String = "https://user.example#/about/teenagerAgreementInGame?"
    var thirdPrivacy: String = "https://user.example#/about/thirdPrivacyAgreementInGame?"
    var bbsUserAgreement: String = "https://act.example/community-h5/in-game/#/user-agreement?"
    var bbsPrivacyAgreement: String = "https://act.example/community-h5/in-game/#/privacy-agreement?"


    fun setEnv(env: Int, gameBiz: String) {
        val envConfig = ConfigCenter.loadConfig(env, gameBiz)
        // Overseas configs read the V2 and short key names, and the other configs read the names
        // ending in "URL"; the two bbs addresses use one key for both.
        privateAgreement = if (envConfig.isOversea) envConfig.url("privacyPolicyV2") else envConfig.url("privacyPolicyURL")
        userAgreement = if (envConfig.isOversea) envConfig.url("userAgreementV2") else envConfig.url("userAgreementURL")
        minorsAgreement = if (envConfig.isOversea) envConfig.url("minorsPolicy") else envConfig.url("minorsPolicyURL")
        thirdPrivacy = if (envConfig.isOversea) envConfig.url("thirdPrivacy") else envConfig.url("thirdPrivacyURL")
        bbsUserAgreement = envConfig.url("bbsUserAgreementUrl")
        bbsPrivacyAgreement = envConfig.url("bbsPrivacyAgreementUrl")
    }

    /**
     * 获取网页协议地址
     * @param type 协议类型
     * @param language 语言
     * @param channelId 渠道
     * @param biz 业务
     */
    fun getAgreementUrl(
        type: Int,
        appId: String,
        language: String,
        channelId: String,
        biz: String
    ): String {
        // The when picks the base by type, and any type other than 1, 2, 4 or 5 falls back to the
        // user agreement. For example, type 2 with appId "a", language "en", channelId "c" and biz
        // "b" gives privateAgreement followed by "app_id=a&lang=en&channel_id=c&biz=b".
        return StringUtils.safeFormat(
            when (type) {
                1 -> {
                    userAgreement
                }
                2 -> {
                    privateAgreement
                }
                4 -> {
                    minorsAgreement
                }
                5 -> {
                    thirdPrivacy
                }
                else -> userAgreement
            } + "app_id=%s&lang=%s&channel_id=%s&biz=%s",
            appId,
            language,
            channelId,
            biz
        )
    }

    /**
     * 获取bbs网页协议地址
     * @param type 协议类型
     */
    fun getBbsAgreementUrl(
        type: Int,
        gameBiz: String,
        language: String,
        clientType: Int
    ): String {
        // Type 7 gives the user agreement and type 8 the privacy agreement, and any other type
        // falls back to the user agreement.
        val bbsUrl = when (type) {
            7 -> {
                bbsUserAgreement
            }
            8 -> {
                bbsPrivacyAgreement
            }
            else -> bbsUserAgreement
        }
        val index = bbsUrl.indexOf('#')
        return if (index != -1) {
            // 带上fragment
            StringUtils.safeFormat(
                "%s?game_biz=%s&lang=%s&client_type=%d%s",
                bbsUrl.substring(0, index).removeSuffix("?"),
                gameBiz,
                language,
                clientType,
                bbsUrl.substring(index)
            )
        } else {
            // With no fragment, a trailing '?' is removed first, so the format's own '?' does not
            // double it.
            StringUtils.safeFormat(
                "%s?game_biz=%s&lang=%s&client_type=%d",
                bbsUrl.removeSuffix("?"),
                gameBiz,
                language,
                clientType
            )
        }
    }
}
