package com.landaRen.support.utils;

import java.util.Map;
import java.util.TreeMap;

public class Tools {
    /** The request signature: HMAC-SHA256 with key over "k1=v1&k2=v2..." in key order. */
    public static String sign(Map<String, ?> params, String key) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, ?> e : new TreeMap<String, Object>(params).entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(e.getKey()).append('=').append(e.getValue());
        }
        return HMACUtils.sha256HMAC(text.toString(), key);
    }
}
