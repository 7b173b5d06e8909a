package com.landaren.platform.utilities

import android.util.Base64

/** Decodes Base64, line breaks allowed. */
fun String.fromBase64(): ByteArray = Base64.decode(this, Base64.DEFAULT)

/** Base64 on one line. */
fun ByteArray.toBase64String(): String = Base64.encodeToString(this, Base64.NO_WRAP)
