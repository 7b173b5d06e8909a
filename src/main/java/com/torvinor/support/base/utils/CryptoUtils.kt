package com.torvinor.support.base.utils

import android.util.Base64
import com.torvinor.openapi.ComboApplication
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES for values the SDK keeps on the device. The same text always gives the same cipher text
 * (EncryptedSharedPreferences finds its keys by it); the key comes from the app's package name.
 */
object CryptoUtils {
    private const val TRANSFORMATION = "AES/ECB/PKCS5Padding"

    private val key by lazy {
        val digest = MessageDigest.getInstance("SHA-256").digest(ComboApplication.getContext().packageName.toByteArray())
        SecretKeySpec(digest.copyOf(16), "AES")
    }

    @JvmStatic
    fun AESEncrypt(text: String?): String {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key) }
        return Base64.encodeToString(cipher.doFinal((text ?: "").toByteArray()), Base64.NO_WRAP)
    }

    /** null when the text is not one AESEncrypt made. */
    @JvmStatic
    fun AESDecrypt(text: String): String? = try {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, key) }
        String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)))
    } catch (e: Exception) {
        null
    }
}
