package com.landaRen.support.utils;

/**
 * Images given as base64 data uris, e.g. "data:image/png;base64,iVBOR...".
 */
public class ImageUtils {

    public static boolean isBase64Image(String image) {
        return image != null && image.startsWith("data:image/") && image.contains(";base64,");
    }

    /** The format of a base64 data uri ("png", "jpeg", ...), or null for any other string. */
    public static String getBase64ImageFormat(String image) {
        if (!isBase64Image(image)) {
            return null;
        }
        String format = image.substring("data:image/".length(), image.indexOf(";base64,"));
        return format.isEmpty() ? null : format;
    }
}
