/*
 * Computes MD5 hex digests of strings, returning an empty string instead of throwing.
 */
package com.netease.ntunisdk.external.protocol.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Text helpers. */
public class TextCompat {
    /** Lower-case hex MD5 of the text's UTF-8 bytes; "" for null. */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x gives each signed byte two hex digits, e.g. byte -1 becomes ff, so a digest
                // is always 32 characters long.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
