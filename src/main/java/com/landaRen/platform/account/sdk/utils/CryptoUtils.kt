package com.landaren.platform.account.sdk.utils

import android.content.Context
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.utilities.fromBase64
import com.landaren.platform.utilities.toBase64String
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The cipher of the tokens the SDK stores: AES-GCM with a key made once per install and kept in
 * the app's private preferences; the output is Base64 of IV + cipher text.
 */
object CryptoUtils {
    private const val KEY_SP = "porte_sdk_key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    private fun key(): SecretKeySpec? {
        val sp = PorteInfo.applicationContext?.getSharedPreferences(KEY_SP, Context.MODE_PRIVATE) ?: return null
        val stored = sp.getString("key", null)
        val bytes = stored?.fromBase64() ?: ByteArray(16).also {
            SecureRandom().nextBytes(it)
            sp.edit().putString("key", it.toBase64String()).apply()
        }
        return SecretKeySpec(bytes, "AES")
    }

    /** Null when there is no context yet or the cipher fails. */
    fun encrypt(text: String): String? {
        val key = key() ?: return null
        return try {
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            (iv + cipher.doFinal(text.toByteArray())).toBase64String()
        } catch (e: Exception) {
            PorteLogUtils.w("encrypt failed", e)
            null
        }
    }

    /** Throws when the text was not made by [encrypt] with this install's key. */
    fun decrypt(text: String): String {
        val bytes = text.fromBase64()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key() ?: throw IllegalStateException("no context"),
            GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }
}
