/*
 * Reads a file in chunks through MD5 and returns the digest as lower-case hex.
 */
package com.torvinor.support.base

import java.io.File
import java.security.MessageDigest

/** The file's MD5 as 32 lower-case hex digits. */
fun File.getMd5(): String {
    val digest = MessageDigest.getInstance("MD5")
    // Reading in 8 KB chunks keeps memory flat for large files; use closes the stream even when a
    // read throws.
    inputStream().use { input ->
        val buffer = ByteArray(8192)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }
    // %02x pads each byte to two digits, for example 0x0a becomes "0a", so 16 bytes give 32
    // characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
