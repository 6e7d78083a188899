package com.calrenor.warehouse.picking;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Md5 {
    private Md5() { }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes; null hashes like "". For example, "abc" gives
     * "900150983cd24fb0d6963f7d28e17f72".
     */
    static String hash(String text) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java and Android runtime must provide MD5.
            throw new IllegalStateException(impossible);
        }
        byte[] bytes = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }
}
