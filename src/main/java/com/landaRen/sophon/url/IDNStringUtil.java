/*
 * Converts a host string to ASCII under strict STD3 rules, returning null whenever IDN conversion
 * throws.
 */
package com.landaren.sophon.url;

import com.landaren.sophon.base.annotations.JNINamespace;

import java.net.IDN;

@JNINamespace("url::android")
public class IDNStringUtil {
    private static String idnToASCII(String str) {
        try {
            return IDN.toASCII(str, IDN.USE_STD3_ASCII_RULES);
        } catch (Exception e) {
            return null;
        }
    }
}
