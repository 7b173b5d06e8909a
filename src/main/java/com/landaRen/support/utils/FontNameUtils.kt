package com.landaRen.support.utils

import java.util.Locale

/** The SDK's font file for each language: one per script, zh-cn.ttf for the rest. */
object FontNameUtils {
    private val FONTS = mapOf(
        "zh-cn" to "zh-cn.ttf", "zh-tw" to "zh-tw.ttf", "zh-hk" to "zh-tw.ttf",
        "ja" to "ja.ttf", "ja-jp" to "ja.ttf", "ko" to "ko.ttf", "ko-kr" to "ko.ttf", "th" to "th.ttf", "th-th" to "th.ttf"
    )

    @JvmStatic
    fun languageToFontName(lang: String): String = FONTS[lang.lowercase(Locale.ROOT)] ?: "zh-cn.ttf"

    /** A stored name that is no font of the SDK's any more. */
    @JvmStatic
    fun isFontNameInvalid(name: String): Boolean = name !in FONTS.values
}
