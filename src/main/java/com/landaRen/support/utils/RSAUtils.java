/*
 * Wraps RSA with PKCS#1 v1.5 padding. The string encryptor Base64-decodes the public key, encrypts
 * the text's bytes through the byte-array encryptor and Base64-encodes the result. A matching
 * decryptor uses a PKCS#8 private key. Only the string form catches errors.
 */
package com.landaRen.support.utils;

import com.landaren.hotfix.runtime.patch.RuntimeDirector;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    public static final String RSA = "RSA";
    /**
     * Shared by encryption and decryption so both sides use the same padding. PKCS1 padding caps
     * plaintext at the key size minus 11 bytes, e.g. 245 bytes for a 2048-bit key.
     */
    public static final String TRANSFORMATION = "RSA/None/PKCS1Padding";

    public static RuntimeDirector m__m;

    /**
     * 短数据用公钥加密
     *
     * @param data
     * @param publicKeyString
     * @return
     */
    public static String encryptByPublicKey(String data, String publicKeyString) {
        if (null != m__m && m__m.isRedirect(0)) {
            return (String) m__m.invocationDispatch(0, null, data, publicKeyString);
        }
        try {
            // data.getBytes uses the platform default charset. Any failure in decoding the key,
            // encrypting or encoding prints the stack trace and returns "" instead of throwing.
            byte[] bytes = encryptByPublicKey(data.getBytes(), Base64Utils.decode(publicKeyString));
            return Base64Utils.encode(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 短数据公钥加密
     *
     * @param data
     * @param publicKey
     * @return
     * @throws Exception
     */
    public static byte[] encryptByPublicKey(byte[] data, byte[] publicKey)
            throws Exception {
        if (null != m__m && m__m.isRedirect(1)) {
            return (byte[]) m__m.invocationDispatch(1, null, data, publicKey);
        }
        // The key bytes must be a DER X.509 SubjectPublicKeyInfo. Malformed bytes make
        // generatePublic throw InvalidKeySpecException.
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
        // RSA非对称加密算法
        KeyFactory keyFactory = KeyFactory.getInstance(RSA);
        // 取公钥匙对象
        PublicKey publicKey2 = keyFactory.generatePublic(x509KeySpec);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey2);
        // Input longer than the padding limit throws from doFinal. The output is as long as the
        // modulus, e.g. 256 bytes for 2048 bits, and differs on each call because the padding is
        // random.
        return cipher.doFinal(data);
    }

    /**
     * 短数据解密
     *
     * @param data
     * @param privateKey
     * @return
     * @throws Exception
     */
    public static byte[] decryptByPrivateKey(byte[] data, byte[] privateKey) throws Exception {
        if (null != m__m && m__m.isRedirect(2)) {
            return (byte[]) m__m.invocationDispatch(2, null, data, privateKey);
        }
        // Expects DER PKCS#8 bytes. Unlike the string encryptor, every failure here propagates to
        // the caller.
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA);
        PrivateKey privateKey2 = keyFactory.generatePrivate(pkcs8KeySpec);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey2);
        // Returns the plaintext bytes with the padding stripped. A wrong key or corrupted data
        // makes doFinal throw.
        return cipher.doFinal(data);
    }

}
