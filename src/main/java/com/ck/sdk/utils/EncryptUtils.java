/*
 * Hashes a string's UTF-8 bytes with MessageDigest and renders the digest as lowercase hex, with
 * md5 and sha as the public entry points over one private method. Null, empty or whitespace-only
 * input gives null, as does any exception while obtaining or running the digest.
 */
package com.ck.sdk.utils;

import android.annotation.SuppressLint;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class EncryptUtils {
    @SuppressLint("NewApi")
    private static String encrypt(String input, String algorithm) {
        if ((input != null) && (input.trim().length() != 0)) {
            // A blank algorithm name defaults to MD5.
            if ((algorithm == null) || (algorithm.trim().length() == 0))
                algorithm = "MD5";
            try {
                MessageDigest messageDigest = MessageDigest
                        .getInstance(algorithm);
                messageDigest.reset();
                messageDigest.update(input.getBytes(Charset
                        .forName("UTF-8")));
                byte[] digestBytes = messageDigest.digest();
                return hex(digestBytes);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // OR-ing in 0x100 makes each byte three hex digits, and substring(1, 3) keeps the last two
        // so leading zeros survive. Byte 0x0A becomes "10a" then "0a", and byte -1 masked to 0xFF
        // becomes "1ff" then "ff".
        for (int i = 0; i < bytes.length; i++)
            builder
                    .append(Integer.toHexString(0x100 | 0xFF & bytes[i])
                            .substring(1, 3));
        return builder.toString();
    }

    public static String md5(String toEncrypt) {
        return encrypt(toEncrypt, "md5");
    }

    public static String sha(String toEncrypt) {
        return encrypt(toEncrypt, "sha");
    }
}
