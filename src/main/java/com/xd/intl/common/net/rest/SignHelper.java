/*
 * Hashes text with MD5 into a 32-character lower-case hex string.
 */
package com.xd.intl.common.net.rest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignHelper {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of input.
     */
    public static String md5(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only rewraps the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
