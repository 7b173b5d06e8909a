/*
 * Masks sensitive values in log text in four shapes: quoted JSON pairs, URL query pairs, loose
 * key=value or key: value text, and the middle of a single string. The three pattern methods join
 * the keys into a case-insensitive alternation, match a key anywhere inside a longer name and
 * replace the value with seven asterisks. They return the input unchanged when it is empty, when
 * the key set is empty or when matching throws.
 */
package com.landaren.platform.utilities

object StringHelper {
    private val sensitiveKeys: Set<String> =
        setOf(
            "ticket",
            "token",
            "password",
            "email",
            "identity",
            "account",
            "captcha",
            "realname",
            "authkey"
        )
    /**
     * A key equal to "." or "?" is escaped; every other key goes into the pattern as written.
     */
    private val jsonEscapedKeyTransform: (String) -> CharSequence = {
        when (it) {
            "." -> "\\."
            "?" -> "\\?"
            else -> it
        }
    }
    // keeps the quoted key and the value's quotes, masks the value itself
    private val jsonResultTransform: (MatchResult) -> CharSequence = { matchResult ->
        val prefix = matchResult.groups[1]?.value ?: ""
        val valuePrefix = matchResult.groups[6]?.value ?: ""
        val valueSuffix = matchResult.groups[8]?.value ?: ""
        "${prefix}:${valuePrefix}*******${valueSuffix}"
    }

    fun maskJsonString(sourceStr: String, keys: Set<String>? = sensitiveKeys): String {
        if (sourceStr.isEmpty()) {
            return sourceStr
        }
        if (keys.isNullOrEmpty()) {
            return sourceStr
        }
        return try {
            val escapedKeys = keys.joinToString("|", transform = jsonEscapedKeyTransform)
            // Groups 1, 6, 7 and 8 are the quoted key, the value's opening quote, the value and
            // its closing quote. Quotes may be backslash-escaped, so JSON nested in a string also
            // matches. {"userToken" : "abc"} becomes {"userToken":"*******"}, while {"token":123}
            // is left as it is.
            val regex =
                "((\\\\+\"|\")([^\"]*?(?i)(${escapedKeys})[^\"]*?)(\\\\+\"|\"))\\s*:\\s*(\\\\+\"|\")([^,}\\]]+)(\\\\+\"|\")".toRegex()

            sourceStr.replace(regex, jsonResultTransform)
        } catch (e: Exception) {
            sourceStr
        }
    }


    private val urlEscapedKeyTransform: (String) -> CharSequence = {
        when (it) {
            "." -> "\\."
            "?" -> "\\?"
            else -> it
        }
    }
    private val urlResultTransform: (MatchResult) -> CharSequence = { matchResult ->
        val str = matchResult.groups[1]?.value ?: ""

        "${str}=*******"
    }

    fun maskUrlString(sourceStr: String, keys: Set<String>? = sensitiveKeys): String {
        if (sourceStr.isEmpty()) {
            return sourceStr
        }
        if (keys.isNullOrEmpty()) {
            return sourceStr
        }
        return try {
            val escapedKeys = keys.joinToString("|", transform = urlEscapedKeyTransform)
            // Group 1 runs back from the key to the previous "=", so in "?a=1&token=xyz" it is
            // "1&token" and the result is "?a=1&token=*******". The value ends at "&" or
            // whitespace.
            val regex = "([^=]*(?i)(${escapedKeys}))\\s*=\\s*([^&\\s]+)".toRegex()

            sourceStr.replace(regex, urlResultTransform)
        } catch (e: Exception) {
            sourceStr
        }
    }


    private val customEscapedKeyTransform: (String) -> CharSequence = {
        when (it) {
            "." -> "\\."
            "?" -> "\\?"
            else -> it
        }
    }
    private val customResultTransform: (MatchResult) -> CharSequence =
        { matchResult ->
            val groups = matchResult.groups
            val str = groups[1]?.value ?: ""
            val extSep = groups[3]?.value ?: ""

            "$str$extSep*******"
        }

    fun maskCustomString(sourceStr: String, keys: Set<String>? = sensitiveKeys): String {
        if (sourceStr.isEmpty()) {
            return sourceStr
        }
        if (keys.isNullOrEmpty()) {
            return sourceStr
        }
        return try {
            val escapedKeys = keys.joinToString("|", transform = customEscapedKeyTransform)
            // The separator ("=", ":" or a space) is kept and surrounding spaces are dropped, so
            // "password: abc" becomes "password:*******". A match may start inside a word, so
            // "mytoken=1" becomes "mytoken=*******".
            val regex = "((?i)(${escapedKeys}))\\s*([=:]| )\\s*([^&\\s]+)".toRegex()

            sourceStr.replace(regex, customResultTransform)
        } catch (e: Exception) {
            sourceStr
        }
    }

    fun maskMiddle(sourceStr: String, maskLength: Int = 4): String {
        if (sourceStr.isEmpty()) {
            return sourceStr
        }

        return try {
            if (sourceStr.length <= maskLength) {
                return "*".repeat(sourceStr.length)
            }

            // The mask starts halfway into the unmasked remainder, rounding down: "abcdefghij"
            // with length 4 starts at 3 and gives "abc****hij".
            val mask = (sourceStr.length - maskLength) / 2
            sourceStr.replaceRange(mask, mask + maskLength, "*".repeat(maskLength))
        } catch (e: Exception) {
            sourceStr
        }
    }
}
