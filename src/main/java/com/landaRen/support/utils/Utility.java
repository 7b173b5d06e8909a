package com.landaRen.support.utils;

/**
 * Small checks and conversions for shared content.
 */
public class Utility {

    /** Writes a base64 image (a data uri or plain base64) to the file at path. */
    public static boolean convertBase64ToFile(String base64, String path) {
        try {
            return BitmapUtils.decoderBase64File(base64, path);
        } catch (IllegalArgumentException e) {
            LogUtils.d("convertBase64ToFile bad base64", e);
            return false;
        }
    }

    /** Whether the string is an http(s) url. */
    public static boolean isNetworkResource(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
