/*
 * String helpers: URL-safe base64 for the upload token, and an emptiness check.
 */
package cn.renrador.utils;

import android.util.Base64;

public class StringUtil {
    /**
     * URL-safe base64 ("-" and "_" for "+" and "/"), padded, on one line.
     */
    public static String base64_urlsafe_encode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static boolean isNotEmpty(String s) {
        // Null and "" count as empty; " " does not.
        return s != null && s.length() > 0;
    }
}
