/*
 * Wraps a SHA-256 MessageDigest that callers feed through getMessageDigest and then read as hex.
 */
package com.lanmeno.crs.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A SHA-256 digest.
 */
public class Digest {
    private final MessageDigest messageDigest;

    private Digest(MessageDigest messageDigest) {
        this.messageDigest = messageDigest;
    }

    public static Digest get() {
        try {
            return new Digest(MessageDigest.getInstance("SHA-256"));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this case is turned into an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    public MessageDigest getMessageDigest() {
        return messageDigest;
    }

    /**
     * Completes the digest (which resets it) and gives it as lowercase hex.
     */
    public String asHexString() {
        StringBuilder builder = new StringBuilder();
        for (byte b : messageDigest.digest()) {
            // %02x keeps leading zeros, so each byte gives two digits: 0x0a gives "0a" and -1
            // gives "ff", for 64 characters in all.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
