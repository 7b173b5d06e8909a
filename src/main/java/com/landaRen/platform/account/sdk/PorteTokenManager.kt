/*
 * Stores, reads, ages and removes two kinds of login tokens, a cookie token and an ltoken, in one
 * shared-preferences file whose name depends on the environment. Each token is saved as JSON,
 * encrypted through CryptoUtils, under a key prefixed by the logged account's mid. Parallel V1
 * entries are kept under unprefixed keys. Save methods stamp the current epoch seconds next to a
 * max age. The obtain methods and maintainToken compare elapsed seconds with 80% of that age: past
 * it, the obtain methods return null and maintainToken asks LoginManager for a new token. Calls
 * made before setEnv use the default file name, so entries written then are not seen after it.
 */
package com.landaren.platform.account.sdk

import android.content.Context
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.utils.CryptoUtils
import com.landaren.platform.account.sdk.utils.PorteLogUtils
import com.landaren.platform.utilities.JsonHelper
import com.landaren.platform.utilities.PreferenceUtils
import java.util.Date

object PorteTokenManager {
    /**
     * Suffix of the per-account cookie token key. Stored entries use
     * "<mid>_porte_cookie_token_key", so each account has its own entry in the same file.
     */
    private const val PORTE_COOKIE_TOKEN_KEY = "porte_cookie_token_key"

    //V1 version compatible. Use this key when mid is not available
    private const val PORTE_COOKIE_TOKEN_KEY_V1 = "porte_cookie_token_key"
    /**
     * Suffix of the per-account ltoken key, stored as "<mid>_porte_ltoken_key". The V1 constants
     * hold the same text but are used as whole keys without a prefix, so they never match a
     * per-account entry.
     */
    private const val PORTE_LTOKEN_KEY = "porte_ltoken_key"
    private const val PORTE_LTOKEN_KEY_V1 = "porte_ltoken_key"
    /**
     * Preference file name, read by every method at call time and replaced by setEnv.
     */
    private var spName = "porte_sdk_token"

    /**
     * The name embeds the string form of env, so each environment keeps separate tokens. Entries
     * in the previously named file remain but are no longer read.
     */
    internal fun setEnv(env: PorteEnv) {
        spName = "porte_sdk_token_$env"
    }

    /**
     * Clears only the file currently named by spName, removing per-account and V1 entries of every
     * account in it. Files of other environments are untouched.
     */
    internal fun clearSharedPreferences(context: Context) {
        PreferenceUtils.clear(context, spName)
    }

    /**
     * Maintain two tokens,  ltoken and cookie token.
     * Default account needed to check loginStatus
     */
    fun maintainToken() {
        // Without a logged account nothing is checked or refreshed, not even the V1 tokens,
        // although their keys do not depend on mid.
        val isLogged = PorteAccountManager.getLoggedAccount() != null
        if (isLogged) {
            // All four tokens are read up front. A missing, undecryptable or unparsable entry
            // comes back null, and its block below is skipped.
            val cookieToken = getCookieToken()
            val lToken = getLToken()
            val cookieTokenV1 = getCookieTokenV1()
            val lTokenV1 = getLTokenV1()

            // refresh a token once 80% of its max age has passed
            try {
                // Each token sits in its own try, so a failure on one still lets the others be
                // checked. Example: maxAge 172800 gives a threshold of 138240 seconds, so a token
                // saved 140000 seconds ago triggers a refresh while one saved 100000 seconds ago
                // does not.
                if (cookieToken != null) {
                    // Milliseconds divided by 1000 give whole epoch seconds, the same unit the
                    // save methods write into timeStamp.
                    val now = Date().time / 1000
                    val beginTimeStamp = cookieToken.timeStamp
                    val offsetTime = now - beginTimeStamp
                    if (offsetTime > 0.8 * cookieToken.maxAge) {
                        LoginManager.getCookieTokenBySToken(null) //need get cookie token from server
                        PorteLogUtils.i("need get cookie token, $offsetTime ${cookieToken.maxAge}")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                if (lToken != null) {
                    val now = Date().time / 1000
                    val beginTimeStamp = lToken.timeStamp
                    val offsetTime = now - beginTimeStamp
                    if (offsetTime > 0.8 * lToken.maxAge) {
                        LoginManager.getLTokenBySToken(null) //need get ltoken from server
                        PorteLogUtils.i("need get ltoken, $offsetTime ${lToken.maxAge}")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // V1 version compatible
            try {
                if (cookieTokenV1 != null) {
                    val now = Date().time / 1000
                    val beginTimeStamp = cookieTokenV1.timeStamp
                    val offsetTime = now - beginTimeStamp
                    if (offsetTime > 0.8 * cookieTokenV1.maxAge) {
                        LoginManager.getCookieTokenBySTokenV1(null) //need get cookie token from server
                        PorteLogUtils.i("need get cookie token V1, $offsetTime ${cookieTokenV1.maxAge}")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                if (lTokenV1 != null) {
                    val now = Date().time / 1000
                    val beginTimeStamp = lTokenV1.timeStamp
                    val offsetTime = now - beginTimeStamp
                    if (offsetTime > 0.8 * lTokenV1.maxAge) {
                        LoginManager.getLTokenBySTokenV1(null) //need get ltoken from server
                        PorteLogUtils.i("need get ltoken V1, $offsetTime ${lTokenV1.maxAge}")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The current epoch seconds become the token's start time. maxAge must be in seconds, because
     * it is compared with elapsed seconds. With no logged account, mid is null and the string
     * template renders it as the text "null" in the key. If encrypt returns null, nothing is
     * written and any earlier entry stays; exceptions are reported, not thrown.
     */
    internal fun saveLToken(token: String, maxAge: Long) {
        val context = PorteInfo.applicationContext
        if (context != null) {
            val mid = PorteAccountManager.getLoggedAccount()?.mid

            val now = Date().time / 1000
            val lToken = LToken(token, maxAge, now)
            try {
                val jsonStr = JsonHelper.toJSONString(lToken)
                val encodeStr = CryptoUtils.encrypt(jsonStr)
                if (encodeStr != null) {
                    PreferenceUtils.saveString(
                        context = context,
                        spName,
                        key = "${mid}_$PORTE_LTOKEN_KEY",
                        encodeStr
                    )
                }
            } catch (e: Exception) {
                PorteLogUtils.reportWarning(e.stackTraceToString())
            }
        }
    }

    /**
     * Same as saveLToken, but the max age is parsed from ageInfo and the key carries no mid. One
     * entry is therefore shared by all accounts, and each save overwrites it.
     */
    internal fun saveLTokenV1(token: String, ageInfo: String?) {
        val context = PorteInfo.applicationContext
        if (context != null) {
            val maxAge = parseLToken(ageInfo)
            val now = Date().time / 1000
            val lToken = LToken(token, maxAge, now)
            try {
                val jsonStr = JsonHelper.toJSONString(lToken)
                val encodeStr = CryptoUtils.encrypt(jsonStr)
                if (encodeStr != null) {
                    PreferenceUtils.saveString(
                        context = context,
                        spName,
                        key = "$PORTE_LTOKEN_KEY_V1",
                        encodeStr
                    )
                }
            } catch (e: Exception) {
                PorteLogUtils.reportWarning(e.stackTraceToString())
            }
        }
    }

    /**
     * Cookie counterpart of saveLToken, with the same key layout, behaviour on null encryption and
     * reporting of exceptions.
     */
    internal fun saveCookieToken(token: String, maxAge: Long) {
        val context = PorteInfo.applicationContext
        if (context != null) {
            val mid = PorteAccountManager.getLoggedAccount()?.mid

            val now = Date().time / 1000
            val cookieToken = CookieToken(token, maxAge, now)
            try {
                val jsonStr = JsonHelper.toJSONString(cookieToken)
                val encodeStr = CryptoUtils.encrypt(jsonStr)
                if (encodeStr != null) {
                    PreferenceUtils.saveString(
                        context = context,
                        spName,
                        key = "${mid}_$PORTE_COOKIE_TOKEN_KEY",
                        encodeStr
                    )
                }
            } catch (e: Exception) {
                PorteLogUtils.reportWarning(e.stackTraceToString())
            }
        }
    }

    /**
     * Cookie counterpart of saveLTokenV1. An empty or unparsable ageInfo yields the 172800-second
     * default from parseCookieToken.
     */
    internal fun saveCookieTokenV1(token: String, ageInfo: String?) {
        val context = PorteInfo.applicationContext
        if (context != null) {
            val maxAge = parseCookieToken(ageInfo)
            val now = Date().time / 1000
            val cookieToken = CookieToken(token, maxAge, now)
            try {
                val jsonStr = JsonHelper.toJSONString(cookieToken)
                val encodeStr = CryptoUtils.encrypt(jsonStr)
                if (encodeStr != null) {
                    PreferenceUtils.saveString(
                        context = context,
                        spName,
                        key = "$PORTE_COOKIE_TOKEN_KEY_V1",
                        encodeStr
                    )
                }
            } catch (e: Exception) {
                PorteLogUtils.reportWarning(e.stackTraceToString())
            }
        }
    }

    /**
     * Returns the stored token text only while it is younger than the same 80% threshold at which
     * maintainToken requests a refresh. The flag selects the shared unprefixed V1 entry instead of
     * the logged account's entry.
     */
    internal fun obtainCookieToken(isV1Version: Boolean = false): String? {
        val cookieToken = if (isV1Version)
            getCookieTokenV1()
        else
            getCookieToken()

        if (cookieToken == null ||
            cookieToken.token.isNullOrEmpty()
        ) {
            return null
        }

        return try {
            val now = Date().time / 1000
            val maxAge = cookieToken.maxAge
            val beginTimeStamp = cookieToken.timeStamp
            // Example: maxAge 100 and a save 80 seconds ago give 80 > 80 false, so the token is
            // returned; at 81 seconds null is returned. A negative offset, from a device clock set
            // back, passes the check for any non-negative maxAge.
            val offsetTime = now - beginTimeStamp

            // a token past 80% of its max age is treated as expired
            if (offsetTime > 0.8 * maxAge) {
                null
            } else {
                cookieToken.token
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * LToken counterpart of obtainCookieToken, with the same 80% cut-off and the same choice
     * between the V1 entry and the per-account entry.
     */
    internal fun obtainLToken(isV1Version: Boolean = false): String? {
        val lToken = if (isV1Version)
            getLTokenV1()
        else
            getLToken()

        if (lToken == null ||
            lToken.token.isNullOrEmpty()
        ) {
            return null
        }

        return try {
            val now = Date().time / 1000
            val maxAge = lToken.maxAge
            val beginTimeStamp = lToken.timeStamp
            val offsetTime = now - beginTimeStamp

            // a token past 80% of its max age is treated as expired
            if (offsetTime > 0.8 * maxAge) {
                null
            } else {
                lToken.token
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Removes both per-account entries for the given mid, which need not be the logged account.
     * The shared V1 entries stay.
     */
    internal fun clearWebTokens(mid: String) {
        val context = PorteInfo.applicationContext
        if (context != null) {
            try {
                PreferenceUtils.remove(context, spName, key = "${mid}_$PORTE_LTOKEN_KEY")
                PreferenceUtils.remove(context, spName, key = "${mid}_$PORTE_COOKIE_TOKEN_KEY")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // for v1 compatibility
    fun clearWebTokensV1() {
        // Removes the shared V1 ltoken and cookie token that every account reads.
        val context = PorteInfo.applicationContext
        if (context != null) {
            try {
                PreferenceUtils.remove(context, spName, key = PORTE_LTOKEN_KEY_V1)
                PreferenceUtils.remove(context, spName, key = PORTE_COOKIE_TOKEN_KEY_V1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getCookieToken(): CookieToken? {
        // Returns null when there is no application context or no logged account, since the key
        // needs the mid.
        val context = PorteInfo.applicationContext ?: return null
        val mid = PorteAccountManager.getLoggedAccount()?.mid ?: return null
        val cookieToken = PreferenceUtils.getString(context, spName, key = "${mid}_$PORTE_COOKIE_TOKEN_KEY")

        // A null from getString means nothing is stored for this account.
        if (cookieToken != null) {
            try {
                val decodeStr = CryptoUtils.decrypt(cookieToken)
                return JsonHelper.fromJSON(decodeStr, CookieToken::class.java)
            } catch (e: Exception) {
                // On a decrypt or parse failure the entry is removed, so later reads return null
                // at once instead of failing again.
                PreferenceUtils.remove(context, spName, key = "${mid}_$PORTE_COOKIE_TOKEN_KEY")
                PorteLogUtils.reportWarning(e.stackTraceToString())
            }
        }

        return null
    }

    /**
     * Same as getCookieToken, but it reads the unprefixed V1 key, so it works with no logged
     * account.
     */
    private fun getCookieTokenV1(): CookieToken? {
        val context = PorteInfo.applicationContext ?: return null
        val cookieToken = PreferenceUtils.getString(context, spName, key = "$PORTE_COOKIE_TOKEN_KEY_V1")

        if (cookieToken != null) {
            try {
                val decodeStr = CryptoUtils.decrypt(cookieToken)
                return JsonHelper.fromJSON(decodeStr, CookieToken::class.java)
            } catch (e: Exception) {
                PreferenceUtils.remove(context, spName, key = "$PORTE_COOKIE_TOKEN_KEY_V1")
                PorteLogUtils.reportWarning(e.stackTraceToString())
            }
        }

        return null
    }

    /**
     * Removes only the cookie token of mid. Its ltoken and the V1 entries remain.
     */
    internal fun cleanCookieToken(mid: String) {
        val context = PorteInfo.applicationContext
        if (context != null) {
            try {
                PreferenceUtils.remove(context, spName, key = "${mid}_$PORTE_COOKIE_TOKEN_KEY")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Removes the shared V1 cookie token only. The V1 ltoken stays.
     */
    internal fun cleanCookieTokenV1() {
        val context = PorteInfo.applicationContext
        if (context != null) {
            try {
                PreferenceUtils.remove(context, spName, key = "$PORTE_COOKIE_TOKEN_KEY_V1")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * LToken counterpart of getCookieToken: it returns null without context or logged account, and
     * removes an entry that fails to decrypt or parse.
     */
    private fun getLToken(): LToken? {
        val context = PorteInfo.applicationContext ?: return null
        val mid = PorteAccountManager.getLoggedAccount()?.mid ?: return null

        val lToken = PreferenceUtils.getString(context, spName, key = "${mid}_$PORTE_LTOKEN_KEY")

        if (lToken != null) {
            try {
                val decodeStr = CryptoUtils.decrypt(lToken)
                return JsonHelper.fromJSON(decodeStr, LToken::class.java)
            } catch (e: Exception) {
                PreferenceUtils.remove(context, spName, key = "${mid}_$PORTE_LTOKEN_KEY")
                PorteLogUtils.reportWarning(e.stackTraceToString())
            }
        }

        return null
    }

    /**
     * Reads the shared V1 ltoken without needing a logged account, and removes the entry if it
     * fails to decrypt or parse.
     */
    private fun getLTokenV1(): LToken? {
        val context = PorteInfo.applicationContext ?: return null
        val lToken = PreferenceUtils.getString(context, spName, key = "$PORTE_LTOKEN_KEY_V1")

        if (lToken != null) {
            try {
                val decodeStr = CryptoUtils.decrypt(lToken)
                return JsonHelper.fromJSON(decodeStr, LToken::class.java)
            } catch (e: Exception) {
                PreferenceUtils.remove(context, spName, key = "$PORTE_LTOKEN_KEY_V1")
                PorteLogUtils.reportWarning(e.stackTraceToString())
            }
        }

        return null
    }

    /**
     * Removes only the ltoken of mid. Its cookie token and the V1 entries remain.
     */
    internal fun cleanLToken(mid: String) {
        val context = PorteInfo.applicationContext
        if (context != null) {
            try {
                PreferenceUtils.remove(context, spName, key = "${mid}_$PORTE_LTOKEN_KEY")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Removes the shared V1 ltoken only.
     */
    internal fun cleanLTokenV1() {
        val context = PorteInfo.applicationContext
        if (context != null) {
            try {
                PreferenceUtils.remove(context, spName, key = "$PORTE_LTOKEN_KEY_V1")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * token is the raw text, maxAge is in seconds and timeStamp holds the epoch seconds at save
     * time. Both classes are turned into JSON before encryption and rebuilt from it on read.
     */
    data class CookieToken(val token: String, val maxAge: Long, val timeStamp: Long)
    data class LToken(val token: String, val maxAge: Long, val timeStamp: Long)

    // e.g: Max-Age=172800; Path=/
    private fun parseCookieToken(ageInfo: String?): Long {
        /**
         * Takes the text after the last "Max-Age=" up to the first ";", then trims it:
         * "Max-Age=172800; Path=/" gives 172800. Without the marker, lastIndexOf returns -1, so
         * the substring starts at index 7. For "Path=/", which has length 6, that throws and the
         * default is used. The match is case-sensitive.
         */
        return if (ageInfo.isNullOrEmpty()) {
            172800 // normal => 2day
        } else {
            try {
                val beginStr = "Max-Age="
                ageInfo.substring(ageInfo.lastIndexOf(beginStr) + beginStr.length).substringBefore(";").trim().toLong()
            } catch (e: Exception) {
                PorteLogUtils.reportWarning(e.message)
                172800 // normal => 2day
            }
        }
    }


    /**
     * Parses like parseCookieToken, with the same marker, separator and fallback on failure, but
     * the default is 31536000 seconds.
     */
    private fun parseLToken(ageInfo: String?): Long {
        return if (ageInfo.isNullOrEmpty()) {
            31536000 // normal => 365day
        } else {
            try {
                val beginStr = "Max-Age="
                ageInfo.substring(ageInfo.lastIndexOf(beginStr) + beginStr.length).substringBefore(";").trim().toLong()
            } catch (e: Exception) {
                PorteLogUtils.reportWarning(e.message)
                31536000 // normal => 365day
            }
        }
    }
}
