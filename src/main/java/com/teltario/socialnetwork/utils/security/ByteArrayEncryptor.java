/*
 * Static hashing helper that turns a byte array into a hex digest string.
 */
package com.teltario.socialnetwork.utils.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteArrayEncryptor {
    /**
     * The SHA-1 digest of the bytes as 40 lower-case hex digits.
     */
    public static String encryptToSHA1(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a signed byte such as -1 into 255, which prints as "ff",
                // so every byte gives two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this checked case is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
