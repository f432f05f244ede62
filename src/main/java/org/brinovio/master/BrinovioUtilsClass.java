/*
 * Hashes text as UTF-8 with MD5 and writes the 16-byte digest as 32 lowercase hex digits.
 */
package org.brinovio.master;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 通用工具
 */
public class BrinovioUtilsClass {

    /**
     * 32 位小写 MD5
     */
    public static String getMD5(String s) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // %02x pads small bytes, e.g. 10 prints as 0a; the mask maps -1 to 255, which prints
            // as ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
