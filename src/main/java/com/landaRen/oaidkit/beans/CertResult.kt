package com.landaren.oaidkit.beans

/** Where the OAID certificate is and its MD5. */
data class CertResult(val url: String, val md5: String)
