/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the 20-byte digest as 40 hex characters.
 */
package jp.cyriria.sdk.web;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 hash of a string, as lower-case hex.
 */
public class SimpleSHA1 {

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] hash = md.digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // The mask makes each byte 0–255, so it always prints as exactly two digits; for
            // example, a byte of -1 becomes "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
