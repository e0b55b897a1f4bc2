/*
 * Offers string helpers: SHA-1 digests as hex text, a check for strings made only of 0 and 1
 * characters, and UTF-8 URL encoding.
 */
package it.mimedex.iriday;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

public abstract class StringUtils {
    private final static String logTag = DebugUtils.makeLogTag("StringStatics");

    private static String convertToHex(byte[] data) {
        String text = "";
        for (int i = 0; i < data.length; i++) {
            // Adding 0x100 makes every byte three hex digits and substring(1) drops the leading 1,
            // so each byte gives exactly two digits. For example, 0x0a becomes "10a" and then
            // "0a".
            text += Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1);
        }
        return text;
    }

    /**
     * Hashes the UTF-8 bytes of message and returns lowercase hex, 40 characters for SHA-1. Any
     * exception, including one from a null message, is logged and gives null.
     */
    public static String sha1(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            byte[] data = message.getBytes("UTF-8");
            digest.update(data);
            return convertToHex(digest.digest());
        } catch (Exception e) {
            Log.e(logTag, "getSha1Checksum", e);
            return null;
        }
    }

    public static boolean isBinaryString(String data) {
        // Null and empty strings give false; otherwise every character must be 0 or 1.
        return !TextUtils.isEmpty(data) && data.matches("[01]+");
    }

    public static String urlEncode(String s) {
        try {
            // UTF-8 is always supported on Java, so the empty-string fallback only guards the
            // checked exception.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ErrorsStatics.logCaughtException(e);
            return "";
        }
    }
}
