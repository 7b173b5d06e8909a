package com.torvinor.framework

import com.torvinor.framework.utils.FrameworkTools

/** The number this text holds, or defaultValue when it holds none. */
fun String.toIntSafely(defaultValue: Int): Int = FrameworkTools.stringToIntSafely(this, defaultValue)
