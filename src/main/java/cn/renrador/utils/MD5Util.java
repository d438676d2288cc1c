/*
 * Hashes a string with MD5 into lowercase hex.
 */
package cn.renrador.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /**
     * The MD5 of the string's UTF-8 bytes, as 32 lowercase hex digits.
     */
    public static String getMD5String(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte as its unsigned value padded to two digits: -1 gives "ff" and
                // 10 gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer MD5, so this wrap only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
