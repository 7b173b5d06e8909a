/*
 * Encrypts strings with a fixed RSA public key and returns the ciphertext as Base64 text. The
 * public method encodes the text as UTF-8, decodes the embedded key from Base64, and passes both
 * to the private byte-level helper, which parses the key and runs the cipher. Any exception is
 * turned into an empty string.
 */
package com.landaren.platform.account.sdk.utils

import com.landaren.platform.utilities.fromBase64
import com.landaren.platform.utilities.toBase64String

import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

object RSAUtils {


    private const val RSA_PUBLIC_KEY =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDDvekdPMHN3AYhm/vktJT+YJr7cI5DcsNKqdsx5DZX0gDuWFuIjzdwButrIYPNmRJ1G8ybDIF7oDW2eEpm5sMbL9zs\n" +
                "9ExXCdvqrn51qELbqj0XxtMTIpaCHFSI50PfPpTFV9Xt/hmyVwokoOXFlAEgCn+Q\n" +
                "CgGs52bFoYMtyi+xEQIDAQAB\n"


    /**
     * A single RSA operation with PKCS#1 v1.5 padding, so each call encrypts one block: input
     * longer than the modulus size minus 11 bytes makes doFinal throw.
     */
    private const val TRANSFORMATION = "RSA/None/PKCS1Padding"

    /**
     * Using public key to encrypt
     * @return encrypted data encoded by base64
     */
    fun encryptByPublicKey(data: String):String{
        return try {
            encryptByPublicKey(data.toByteArray(Charsets.UTF_8),
                RSA_PUBLIC_KEY.fromBase64()).toBase64String()
        }catch (e: Exception){
            // The empty string is the only failure signal callers get, whether from a bad key, an
            // unavailable cipher or oversized input.
            e.printStackTrace()
            ""
        }
    }


    @Throws(Exception::class)
    private fun encryptByPublicKey(data: ByteArray, publicKey: ByteArray):ByteArray{
        val x509KeySpec = X509EncodedKeySpec(publicKey)
        val keyFactory = KeyFactory.getInstance("RSA")
        val pubKey = keyFactory.generatePublic(x509KeySpec)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE,pubKey)
        return cipher.doFinal(data)
    }

    @Throws(Exception::class)
    private fun decryptByPrivateKey(encrypted: ByteArray,privateKey:ByteArray):ByteArray{
        val pkcs8KeySpec = PKCS8EncodedKeySpec(privateKey)
        val keyFactory = KeyFactory.getInstance("RSA")
        val priKey = keyFactory.generatePrivate(pkcs8KeySpec)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE,priKey)
        return cipher.doFinal(encrypted)
    }

}
