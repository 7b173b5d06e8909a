package com.landaren.aerial.core.param

import android.content.Context
import java.util.regex.Pattern

/**
 * Null or empty becomes "Unknown". Any other string is returned unchanged.
 */
fun String?.strOrUnknown(): String {
    return if (this.isNullOrEmpty()) "Unknown" else this
}

// Null, empty, or made up only of zeros and dashes counts as invalid.
fun String?.isInvalid(): Boolean {
    if (this.isNullOrEmpty()) {
        return true
    }
    // For example, "000-0" and "-" count as invalid, but "0a" does not.
    return Pattern.matches("^[0\\-]+$", this)
}

/** One device parameter, collected under its name. */
interface CollectPiece {
    val name: String

    fun doCollect(context: Context): String?
}
