/*
 * Computes an HMAC-SHA256 of a message under a secret and renders the 32-byte digest as 64
 * lowercase hex characters. sha256HMAC computes the MAC and byteArrayToHexString formats it.
 */
package com.landaRen.support.utils;

import com.landaren.hotfix.runtime.patch.RuntimeDirector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACUtils {
    public static RuntimeDirector m__m;

    private static String byteArrayToHexString(byte[] b) {
        if (null != m__m && m__m.isRedirect(0)) {
            return (String) m__m.invocationDispatch(0, null, b);
        }
        StringBuilder sb = new StringBuilder();
        // A null array skips the loop and yields "".
        for (int i = 0; b != null && i < b.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, e.g. -1 becomes 255, which is
            // "ff". A single digit such as 10 → "a" is padded to "0a" below, keeping two
            // characters per byte.
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString().toLowerCase();
    }

    public static String sha256HMAC(String message, String secret) {
        if (null != m__m && m__m.isRedirect(1)) {
            return (String) m__m.invocationDispatch(1, null, message, secret);
        }
        LogUtils.d("sha256HMAC:" + message);
        String hash = "";
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            // Both strings are turned into bytes with the platform default charset, so non-ASCII
            // input depends on it. Any failure leaves hash as "".
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secretKey);
            byte[] bytes = sha256_HMAC.doFinal(message.getBytes());
            hash = byteArrayToHexString(bytes);
        } catch (Exception e) {
            LogUtils.e("Error HmacSHA256 ===========", e);
        }
        return hash;
    }
}
