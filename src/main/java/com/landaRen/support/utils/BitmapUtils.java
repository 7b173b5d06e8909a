/*
 * Decodes Base64 text, with or without a "data:...;base64," prefix, into either an in-memory
 * Bitmap or raw bytes written to a file path. Both methods strip the prefix the same way. They
 * report failure by logging through LogUtils and returning null or false rather than throwing.
 */
package com.landaRen.support.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.landaren.hotfix.runtime.patch.RuntimeDirector;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Same redirect rule as elsewhere: index 0 is base64String2Bitmap and index 1 is
     * decoderBase64File.
     */
    public static RuntimeDirector m__m;

    /**
     * Base64转为Bitmap
     *
     * @param base64String
     * @return
     */
    public static Bitmap base64String2Bitmap(String base64String) { // base64String的前缀 data类型;base64和','都是格式固定的
        if (null != m__m && m__m.isRedirect(0)) {
            return (Bitmap) m__m.invocationDispatch(0, null, base64String);
        }
        try {
            // Exactly two comma-separated parts means a prefix is present and the second part is
            // the payload, e.g. "data:image/png;base64,XXXX" decodes "XXXX". Any other count uses
            // the first part.
            String[] split = base64String.split(",");
            byte[] bytes = Base64.decode(split.length == 2 ? split[1] : split[0], 0);
            // Returns null when the bytes are not a decodable image. A null input or bad Base64
            // throws and is caught below, which also yields null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            LogUtils.d("base64String2Bitmap", e);
        }
        return null;
    }

    /**
     * Base64转为File
     *
     * @param base64String
     * @return
     */
    public static boolean decoderBase64File(String base64String, String path) {
        if (null != m__m && m__m.isRedirect(1)) {
            return (boolean) m__m.invocationDispatch(1, null, base64String, path);
        }
        FileOutputStream out = null;
        try {
            String[] split = base64String.split(",");
            byte[] bytes = Base64.decode(split.length == 2 ? split[1] : split[0], 0);
            // Creates or truncates the file at path. A Base64 decoding error returns false
            // before the file is opened.
            out = new FileOutputStream(path);
            out.write(bytes);
            return true;
        } catch (IOException e) {
            LogUtils.d("decoderBase64File file write error", e);
            return false;
        } catch (IllegalArgumentException e) {
            LogUtils.d("decoderBase64File decode error", e);
            return false;
        } finally {
            // The stream is closed on both success and failure. A close error is only logged, so
            // the boolean already chosen stands.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtils.d("decoderBase64File close file failed", e);
                }
            }
        }
    }
}
