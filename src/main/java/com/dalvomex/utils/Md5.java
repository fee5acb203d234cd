/*
 * Computes MD5 over a string's UTF-8 bytes or over a whole stream, and renders the 16-byte digest
 * as 32 lower-case hex characters. newDigest turns the checked lookup failure into a
 * RuntimeException.
 */
package com.dalvomex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex.
 */
public class Md5 {

    /**
     * A null string is hashed as the empty one.
     */
    public static String encode(String s) {
        MessageDigest digest = newDigest();
        try {
            // An unsupported encoding is an IOException subclass, and it is rethrown unchecked.
            digest.update((s == null ? "" : s).getBytes("UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return hex(digest.digest());
    }

    public static String encode(InputStream in) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[8192];
        int n;
        // Reads to the end of the stream in 8 KB chunks; the stream is not closed here.
        while ((n = in.read(buffer)) != -1) {
            digest.update(buffer, 0, n);
        }
        return hex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff"; %02x
            // pads 5 to "05".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
