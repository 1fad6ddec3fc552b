// Stand-in for the Facebook SDK's com.facebook.internal.Utility, not the real SDK:
// only md5hash, which AnonymousAuth calls.
package com.facebook.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utility {

    private Utility() {
    }

    /**
     * @return the MD5 of the text's UTF-8 bytes as lower-case hex, or null when MD5 is missing
     */
    public static String md5hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
